/*
 * A styled check box that exposes its selected property as a public field.
 */
package norvivex.dc.component;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.CheckBox;

/**
 * A check box whose selected state is the public property selectedProperty.
 */
public class CustomCheckBox extends CheckBox {
    /**
     * The same object that selectedProperty() returns, so binding to the field or to the method
     * has the same effect.
     */
    public final BooleanProperty selectedProperty = selectedProperty();

    public CustomCheckBox(String text) {
        super(text);
        getStyleClass().add("custom-check-box");
    }
}
