/*
 * Wraps one check box in a left-aligned row and exposes its selected state both as a plain value
 * and as a bindable property.
 */
package norvivex.dc.component.settings;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;

/**
 * A settings row with a labelled check box.
 */
public class CheckboxField extends HBox {

    private final CheckBox checkBox;

    public CheckboxField(String label) {
        checkBox = new CheckBox(label);
        // A long label breaks across lines instead of being cut off.
        checkBox.setWrapText(true);
        getStyleClass().add("checkbox-field");
        setAlignment(Pos.CENTER_LEFT);
        getChildren().add(checkBox);
    }

    /**
     * The check box's live property, for binding or listening; setSelected fires its listeners
     * too.
     */
    public BooleanProperty getSelectedProperty() {
        return checkBox.selectedProperty();
    }

    public boolean isSelected() {
        return checkBox.isSelected();
    }

    public void setSelected(boolean selected) {
        checkBox.setSelected(selected);
    }
}
