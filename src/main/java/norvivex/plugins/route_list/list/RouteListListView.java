/*
 * Shows the route users as a table of name, block, route, run, vehicle and a selection check box.
 * setItems layers a second filter over the caller's list, and isShown decides each row from the
 * hidden ids, the current tab and the two filter flags. The switch methods change those flags and
 * then call invalidateList so that the rows are tested again. A row click toggles the row's
 * selection and hands the full selected set to the callback.
 */
package norvivex.plugins.route_list.list;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import norvivex.Globals;
import norvivex.plugins.route_list.RouteListPlugin;
import norvivex.plugins.route_list.list.cell.CheckBoxCell;
import norvivex.plugins.route_list.list.cell.ParamRlBlkCell;
import norvivex.plugins.route_list.list.cell.ParamRlRtCell;
import norvivex.plugins.route_list.list.cell.ParamRlRunCell;
import norvivex.plugins.route_list.list.cell.ParamRlVehCell;
import norvivex.plugins.route_list.list.cell.UserNameCell;

/**
 * The route list table. Of the rows it is given it shows, on the route list tab, the users not
 * hidden, on the hidden users tab the hidden ones; the route filter leaves out users without a
 * route (rl_rt "0"), the online filter the offline ones. A click on a row selects or unselects it.
 */
public class RouteListListView extends VBox {

    private final TableView<RouteUserWrapper> tableView = new TableView<>();
    /**
     * Wraps the list given to setItems; it is null until then, which invalidateList checks for.
     */
    private FilteredList<RouteUserWrapper> shown;
    /**
     * Both filters start on and the route list tab is shown, so at first only online, unhidden
     * users with a route appear.
     */
    private boolean routeFilter = true;
    private boolean offlineFilter = true;
    private boolean hiddenTab = false;
    private Consumer<Set<Integer>> onUserSelectionChanges;

    public RouteListListView() {
        getStyleClass().add("route-list");
        tableView.setId("routeListTable");
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // The name column and the selection column take the whole wrapper as their value, so their
        // cells can read any field.
        tableView.getColumns().add(column("name", w -> new ReadOnlyObjectWrapper<>(w), c -> new UserNameCell(4)));
        tableView.getColumns().add(column("rl_blk", RouteUserWrapper::rlBlkProperty, c -> new ParamRlBlkCell()));
        tableView.getColumns().add(column("rl_rt", RouteUserWrapper::rlRtProperty, c -> new ParamRlRtCell()));
        tableView.getColumns().add(column("rl_run", RouteUserWrapper::rlRunProperty, c -> new ParamRlRunCell()));
        tableView.getColumns().add(column("rl_veh", RouteUserWrapper::rlVehProperty, c -> new ParamRlVehCell()));
        tableView.getColumns().add(column("selected", w -> new ReadOnlyObjectWrapper<>(w), c -> new CheckBoxCell()));
        tableView.setRowFactory(table -> {
            TableRow<RouteUserWrapper> row = new TableRow<>();
            // Clicks on empty rows are ignored. A real click flips that user's selection and
            // reports every selected id, not just this one.
            row.setOnMouseClicked(e -> {
                if (!row.isEmpty() && row.getItem() != null) {
                    row.getItem().setSelected(!row.getItem().isSelected());
                    if (onUserSelectionChanges != null) {
                        onUserSelectionChanges.accept(RouteUserWrapper.getSelectedRouteUsers());
                    }
                }
            });
            return row;
        });
        VBox.setVgrow(tableView, Priority.ALWAYS);
        getChildren().add(tableView);
    }

    private static <T> TableColumn<RouteUserWrapper, T> column(String id, Function<RouteUserWrapper, ObservableValue<T>> value,
                                                              Callback<TableColumn<RouteUserWrapper, T>, TableCell<RouteUserWrapper, T>> cell) {
        // The title comes from the key "column_" plus the id, for example "column_rl_rt". The id
        // itself is what ColumnRecord matching uses.
        TableColumn<RouteUserWrapper, T> column = new TableColumn<>(RouteListPlugin.getResourceByName("column_" + id));
        column.setId(id);
        // Sorting is off for every column, so rows stay in the order of the underlying list.
        column.setSortable(false);
        column.setCellValueFactory(data -> value.apply(data.getValue()));
        column.setCellFactory(cell);
        return column;
    }

    public void setItems(FilteredList<RouteUserWrapper> items) {
        // The rows passing the caller's filter are filtered again by isShown, which depends on
        // state held in this view.
        shown = new FilteredList<>(items, this::isShown);
        tableView.setItems(shown);
    }

    private boolean isShown(RouteUserWrapper wrapper) {
        RouteListPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(RouteListPlugin.class);
        // When the plugin can't be found, every user counts as not hidden.
        boolean hidden = plugin != null && plugin.isHidden(wrapper.getId());
        // For example, on the route list tab a hidden user fails the first test; with the route
        // filter on, an rl_rt of "0" fails; with the offline filter on, a missing or offline user
        // fails.
        return hidden == hiddenTab
                && (!routeFilter || !"0".equals(wrapper.rlRtProperty().get()))
                && (!offlineFilter || (wrapper.getUser() != null && wrapper.getUser().isOnline()));
    }

    public void setOnUserSelectionChangesCallback(Consumer<Set<Integer>> callback) {
        onUserSelectionChanges = callback;
    }

    public void onFilterSwitch(Boolean filterPutOn) {
        routeFilter = filterPutOn;
        invalidateList();
    }

    public void onFilterOfflineSwitch(Boolean filterPutOn) {
        offlineFilter = filterPutOn;
        invalidateList();
    }

    /** True: the route list tab; false: the hidden users tab. */
    public void onHideSwitch(Boolean filterPutOn) {
        // Here true means the route list tab, so hiddenTab becomes false.
        hiddenTab = !filterPutOn;
        invalidateList();
    }

    /** Filters the rows again. */
    public void invalidateList() {
        if (shown != null) {
            // The predicate reads fields outside the rows, so clearing it and setting it again
            // forces every row to be tested anew.
            shown.setPredicate(null);
            shown.setPredicate(this::isShown);
        }
        // Cells are redrawn even when no items are set.
        tableView.refresh();
    }

    public void refresh() {
        tableView.refresh();
    }

    public TableView<RouteUserWrapper> getTableView() {
        return tableView;
    }
}
