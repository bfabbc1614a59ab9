/*
 * A table cell that shows a user's name next to a small circle icon, padded on the left by a fixed
 * width given at construction. The circle is filled green when the wrapped user is online and grey
 * otherwise. The name is cut with an ellipsis when it is too wide, and the full text is kept in a
 * tooltip.
 */
package norvivex.plugins.route_list.list.cell;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.SVGPath;

import norvivex.Globals;
import norvivex.plugins.route_list.list.RouteUserWrapper;

public class UserNameCell extends TableCell<RouteUserWrapper, RouteUserWrapper> {
    private final SVGPath rectangleOnline;
    private final Label userNameLabel;
    private final double labelWidth;
    private final HBox box;

    /**
     * w becomes the cell's left padding, reapplied on every update.
     */
    public UserNameCell(double w) {
        labelWidth = w;

        rectangleOnline = new SVGPath();
        rectangleOnline.setContent(Globals.SVG_BUNDLE.getString("circleIcon"));
        // The SVG circle is wrapped in an empty-text Label so it can take the "rect-label" style
        // class.
        Label rectangleLabel = new Label("", rectangleOnline);
        rectangleLabel.getStyleClass().add("rect-label");

        userNameLabel = new Label();
        userNameLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        userNameLabel.getStyleClass().add("cell-label");
        userNameLabel.setPadding(new Insets(0, 0, 0, 24));

        box = new HBox(rectangleLabel, userNameLabel);
        box.getStyleClass().add("cell-box");
        VBox.setVgrow(box, Priority.ALWAYS);
        HBox.setHgrow(box, Priority.ALWAYS);
        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    @Override
    public void updateItem(RouteUserWrapper value, boolean empty) {
        super.updateItem(value, empty);
        // Empty cells clear both graphic and text so a reused cell shows nothing from its previous
        // row.
        if (empty || value == null) {
            setGraphic(null);
            setText("");
        } else {
            update(value);
        }
    }

    private void update(RouteUserWrapper value) {
        // A wrapper without a User shows "-" instead of a name.
        String userName = (value == null || value.getUser() == null) ? "-" : value.getName();
        setPadding(new Insets(0, 0, 0, labelWidth));

        // Online users get the green fill and stroke; offline users, and wrappers without a User,
        // get grey.
        if (value.getUser() != null && value.getUser().isOnline()) {
            rectangleOnline.setFill(Paint.valueOf("#AECB44"));
            rectangleOnline.setStroke(Paint.valueOf("#AECB44"));
        } else {
            rectangleOnline.setFill(Color.web("#7F7F7F"));
            rectangleOnline.setStroke(Paint.valueOf("#7F7F7F"));
        }

        userNameLabel.setText(userName);
        // A new tooltip is built on every update so that it always carries the full name, even
        // when the label shows it truncated.
        userNameLabel.setTooltip(new Tooltip(userName));
        setGraphic(box);
    }
}
