/*
 * Stacks a caption over a colour picker and exchanges the colour as a web hex string, so a setting
 * can store the colour as text.
 */
package norvivex.dc.component.settings;

import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * A settings row: a label above a colour picker; the colour is read and written as "#rrggbb".
 */
public class ColorPickerField extends VBox {

    private final ColorPicker colorPicker = new ColorPicker();

    public ColorPickerField(int maxWidth, String text) {
        setSpacing(4);
        colorPicker.setMaxWidth(maxWidth);
        getChildren().addAll(new Label(text), colorPicker);
    }

    public String getHexColor() {
        Color c = colorPicker.getValue();
        // Each channel runs from 0.0 to 1.0 and is scaled to 0–255, then written as two hex
        // digits. For example, red 1.0, green 0.5 and blue 0 give #ff8000, because 0.5 × 255 =
        // 127.5 rounds to 128, which is 0x80. Opacity is dropped.
        return String.format("#%02x%02x%02x", Math.round(c.getRed() * 255),
                Math.round(c.getGreen() * 255), Math.round(c.getBlue() * 255));
    }

    /** A colour JavaFX cannot read leaves the picker as it is. */
    public void setHexColor(String color) {
        // Color.web also accepts colour names and other CSS forms. A null string lands in the
        // NullPointerException branch.
        try {
            colorPicker.setValue(Color.web(color));
        } catch (IllegalArgumentException | NullPointerException e) {
            // keeps the shown colour
        }
    }
}
