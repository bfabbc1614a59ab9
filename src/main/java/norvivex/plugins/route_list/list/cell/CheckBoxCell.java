/*
 * A table cell that shows a checkbox reflecting whether the row's RouteUserWrapper is selected.
 * The checkbox only displays state and does not take clicks itself. The cell keeps the wrapper it
 * currently shows in its userData. Each updateItem first detaches from that wrapper, then, for a
 * real item, stores the new wrapper and reads its selection. It then listens to the new wrapper's
 * selectedProperty, so that changed() keeps the checkbox in step with later changes.
 */
package norvivex.plugins.route_list.list.cell;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.plugins.route_list.list.RouteUserWrapper;

public class CheckBoxCell extends TableCell<RouteUserWrapper, RouteUserWrapper> implements ChangeListener<Boolean> {
    private final CheckBox cbSelect = new CheckBox();
    private final VBox box;
    /**
     * Id of the displayed user, or -1 while the cell is empty.
     */
    private int userId = -1;

    public CheckBoxCell() {
        cbSelect.getStyleClass().add("cell-checkbox");
        cbSelect.setPadding(new Insets(0, 0, 0, 24));
        // Mouse events go to nodes beneath the checkbox, so a click is handled by the cell or row
        // rather than toggling the box directly.
        cbSelect.setMouseTransparent(true);

        box = new VBox(cbSelect);
        box.getStyleClass().addAll("cell-box", "big-check-box");
        VBox.setVgrow(box, Priority.ALWAYS);
        HBox.setHgrow(box, Priority.ALWAYS);
        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    @Override
    public void updateItem(RouteUserWrapper value, boolean empty) {
        super.updateItem(value, empty);
        // Cells are reused for other rows, so the listener on the previously shown wrapper must
        // go. Otherwise a later change to that old row would flip this cell's checkbox.
        Object userDataObject = getUserData();

        if (userDataObject instanceof RouteUserWrapper) {
            RouteUserWrapper userDataWrapper = (RouteUserWrapper) userDataObject;
            userDataWrapper.selectedProperty().removeListener(this);
        }

        if (empty || value == null) {
            setGraphic(null);
            setText("");
            userId = -1;

            if (getUserData() != null) {
                RouteUserWrapper userWrapper = (RouteUserWrapper) getUserData();
                userWrapper.selectedProperty().removeListener(this);
            }
        } else {
            setUserData(value);
            userId = value.getId();
            // Runs before the listener is attached, so the setSelected that update writes into the
            // wrapper does not call back into changed().
            update(value);
            cbSelect.setSelected(value.isSelected());
            value.selectedProperty().addListener(this);
        }
    }

    private void update(RouteUserWrapper userWrapper) {
        // The selection state comes from the static RouteUserWrapper.isSelected lookup by id, not
        // from the wrapper's own flag. It is then copied into the wrapper so both agree.
        boolean selected = userWrapper != null && RouteUserWrapper.isSelected(userWrapper.getId());
        assert userWrapper != null;
        userWrapper.setSelected(selected);
        cbSelect.setSelected(selected);
        setGraphic(box);
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        cbSelect.setSelected(newValue);
    }
}
