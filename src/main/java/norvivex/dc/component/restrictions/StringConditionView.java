/*
 * Holds one text field for a text condition; validation only replaces a null text with an empty
 * one.
 */
package norvivex.dc.component.restrictions;

import javafx.scene.control.TextField;

/**
 * A text the rows must contain.
 */
public class StringConditionView<T> extends AbstractConditionView {

    private final TextField field;

    public StringConditionView(String title) {
        this(title, new TextField());
    }

    private StringConditionView(String title, TextField field) {
        super(title, field);
        this.field = field;
    }

    public TextField getField() {
        return field;
    }

    public String getText() {
        // The text as typed, not trimmed; it can be null until validateAndSetDefaultValueIfNeeded
        // has run.
        return field.getText();
    }

    @Override
    public void validateAndSetDefaultValueIfNeeded() {
        if (field.getText() == null) {
            field.setText("");
        }
    }
}
