/*
 * Builds the column settings panel from the caller's list of column records; toggling a box
 * replaces that column's record in the same list, and the close button runs the caller's action.
 */
package norvivex.plugins.route_list.list;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

import norvivex.plugins.route_list.RouteListPlugin;
import norvivex.plugins.route_list.action.ColumnRecord;

/**
 * The column settings: a check box per column; a change replaces the column's record in the list.
 * Close runs the given action.
 */
public class RouteListSettingsDialog {

    private final VBox view = new VBox(6);

    public RouteListSettingsDialog(ArrayList<ColumnRecord> columns, Runnable onClose) {
        view.getStyleClass().add("route-list-settings");
        // The index is captured per box so that each handler replaces its own slot in the list.
        for (int i = 0; i < columns.size(); i++) {
            final int index = i;
            ColumnRecord column = columns.get(i);
            CheckBox checkBox = new CheckBox(column.title());
            checkBox.setSelected(column.visible());
            // Records are immutable, so a new record replaces the old one in the caller's list;
            // the box changes no column directly.
            checkBox.setOnAction(e -> columns.set(index, new ColumnRecord(column.id(), column.title(), checkBox.isSelected())));
            view.getChildren().add(checkBox);
        }
        Button close = new Button(RouteListPlugin.getResourceByName("button_close"));
        close.setOnAction(e -> onClose.run());
        view.getChildren().add(close);
    }

    public Node getView() {
        return view;
    }
}
