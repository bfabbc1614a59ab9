/*
 * Lays out the position history screen as a vertical box, with the given restriction panel on top
 * and a read-only, single-selection table below. The table has date-time, user and GPS columns
 * from PositionHistoryColumnFactory. Each selection change calls recordChanged on the
 * RecordPlugin. Items come from outside through setItems.
 */
package norvivex.plugins.record.view.list_positions;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.datastorage.positions.PositionHistory;

public class PositionHistoryView
    extends VBox
{
    private final TableView<PositionHistory> tableView;


    public PositionHistoryView(Node restrictionView)
    {
        this.tableView = buildTableView();
        getChildren().addAll(restrictionView, this.tableView);
        getStyleClass().addAll("record-list-view");
        // These grow constraints on the view itself take effect only when its parent is a VBox or
        // HBox, letting it fill the available space.
        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    private TableView<PositionHistory> buildTableView() {
        TableView<PositionHistory> tableView = new TableView<>();
        tableView.setEditable(false);
        // Shown while the item list is empty; the text comes from the global resource bundle.
        tableView.setPlaceholder(new Label(Globals.mBundle.getString("table_placeholder")));

        tableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // Columns share the table width, so no filler column is left on the right.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Fires on every change of the selected item, including a change to no selection.
        tableView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            RecordPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(RecordPlugin.class);
            plugin.recordChanged();
        });
        tableView.getColumns().add(PositionHistoryColumnFactory.createDateTimeColumn());
        tableView.getColumns().add(PositionHistoryColumnFactory.createUserColumn());
        tableView.getColumns().add(PositionHistoryColumnFactory.createGpsColumn());
        tableView.getStyleClass().addAll("record-table");

        VBox.setVgrow(tableView, Priority.ALWAYS);
        HBox.setHgrow(tableView, Priority.ALWAYS);

        return tableView;
    }

    public void setItems(ObservableList<PositionHistory> items) {
        // The table shows this list as given, so passing a SortedList keeps its ordering in the
        // table.
        tableView.setItems(items);
    }
}
