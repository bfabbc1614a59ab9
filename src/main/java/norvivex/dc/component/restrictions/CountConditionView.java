/*
 * Edits the maximum row count as text, which getCount reads back as an int.
 */
package norvivex.dc.component.restrictions;

import javafx.scene.control.TextField;

/**
 * How many rows at most; a value that is not a positive number becomes 100.
 */
public class CountConditionView extends AbstractConditionView {

    /**
     * Also the starting text of the field.
     */
    public static final int DEFAULT_COUNT = 100;

    private final TextField field;

    public CountConditionView(String title) {
        this(title, new TextField(String.valueOf(DEFAULT_COUNT)));
    }

    private CountConditionView(String title, TextField field) {
        super(title, field);
        this.field = field;
        field.setPrefColumnCount(5);
    }

    public TextField getField() {
        return field;
    }

    public int getCount() {
        // Spaces around the number are ignored; text that is not an integer throws
        // NumberFormatException.
        return Integer.parseInt(field.getText().trim());
    }

    @Override
    public void validateAndSetDefaultValueIfNeeded() {
        try {
            // "25" is kept, while "0", "-3" and "abc" are all replaced by "100".
            if (getCount() > 0) {
                return;
            }
        } catch (NumberFormatException notANumber) {
            // replaced below
        }
        field.setText(String.valueOf(DEFAULT_COUNT));
    }
}
