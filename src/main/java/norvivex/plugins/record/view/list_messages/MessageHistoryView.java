/*
 * Lays out a restriction editor above a read-only, single-selection table of message history
 * records with a date/time column, two user columns (FROM and TO) and a message column. The owner
 * supplies both the editor node and the sorted items, and any change of the selected row notifies
 * the RecordPlugin.
 */
package norvivex.plugins.record.view.list_messages;

import javafx.beans.value.ChangeListener;
import javafx.collections.transformation.SortedList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.datastorage.messages.MessageHistory;
import norvivex.plugins.record.view.list_messages.cell.UserCell;

public class MessageHistoryView extends VBox
{
    private final TableView<MessageHistory> tableView;

    //===================================================================
    public MessageHistoryView(Node restrictionView)
    //===================================================================
    {
        tableView = buildTableView();

        getChildren().addAll(restrictionView, tableView);
        getStyleClass().addAll("record-list-view");

        // Grow priorities on the view itself let it fill the free space when it is placed inside a
        // VBox or HBox parent.
        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    //===================================================================
    private TableView<MessageHistory> buildTableView()
    //===================================================================
    {
        TableView<MessageHistory> tableView = new TableView<>();
        tableView.setEditable(false);
        // Label shown while the table has no items, with its text taken from the shared resource
        // bundle.
        tableView.setPlaceholder(new Label(Globals.mBundle.getString("table_placeholder")));
        tableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // Constrained resizing shares the table width among the columns instead of leaving empty
        // space or overflowing horizontally.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Fires on every change of the selected row, including when the selection is cleared, and
        // looks the plugin up again each time. The old and new values are not passed on.
        tableView.getSelectionModel().selectedItemProperty().addListener(
                (ChangeListener)
                        (observable, oldValue, newValue) -> {
                            RecordPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(RecordPlugin.class);
                            plugin.recordChanged();
                         });

        // Columns appear left to right in the order they are added here.
        tableView.getColumns().add(MessageHistoryColumnFactory.createDateTimeColumn());
        tableView.getColumns().add(MessageHistoryColumnFactory.createUserColumn(UserCell.FromTo.FROM));
        tableView.getColumns().add(MessageHistoryColumnFactory.createUserColumn(UserCell.FromTo.TO));
        tableView.getColumns().add(MessageHistoryColumnFactory.createMessageColumn());

        tableView.getStyleClass().addAll("record-table");

        VBox.setVgrow(tableView, Priority.ALWAYS);
        HBox.setHgrow(tableView, Priority.ALWAYS);

        return tableView;
    }

    //===================================================================
    public void setItems(SortedList<MessageHistory> items)
    //===================================================================
    {
        tableView.setItems(items);
    }
}
