/*
 * Displays a String column of RouteUserWrapper rows as an ellipsized label wrapped in a styled
 * VBox. Hovering shows the whole value in a tooltip, and empty rows or null values leave the cell
 * blank.
 */
package norvivex.plugins.route_list.list.cell;

import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.plugins.route_list.list.RouteUserWrapper;

public class ParamRlRunCell extends TableCell<RouteUserWrapper, String> {
    private final VBox box;
    private final Label userNameLabel;

    /**
     * The cell builds its label and container once and reuses them across rows. Grow priorities on
     * the box and on the cell let them take the space their parent layouts offer.
     */
    public ParamRlRunCell() {
        super();
        userNameLabel = new Label();
        userNameLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        userNameLabel.getStyleClass().add("cell-label");
        box = new VBox(userNameLabel);
        box.getStyleClass().add("cell-box");
        VBox.setVgrow(box, Priority.ALWAYS);
        HBox.setHgrow(box, Priority.ALWAYS);
        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    @Override
    public void updateItem(String value, boolean empty) {
        super.updateItem(value, empty);
        // Both graphic and text are reset, so a reused cell shows nothing rather than an earlier
        // row's value.
        if (empty || value == null) {
            this.setGraphic(null);
            this.setText("");
        } else {
            update(value);
        }
    }

    private void update(String value) {
        String param = (value != null) ? value : "-";
        userNameLabel.setText(param);
        // The tooltip is rebuilt on every update with the current value, so it always matches the
        // label.
        userNameLabel.setTooltip(new Tooltip(param));
        this.setGraphic(box);
    }
}
