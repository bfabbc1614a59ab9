/*
 * Puts a caption label above a text field. It exposes the field's text, text property, formatter
 * and prompt, and lets the caption change after construction.
 */
package norvivex.dc.component.settings;

import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.VBox;

/**
 * A settings row: a label above a text field.
 */
public class LabelField extends VBox {

    private final Label label;
    /**
     * The same field that getUiTextField hands out, for callers that need more than these
     * pass-through methods.
     */
    private final TextField uiTextField = new TextField();

    public LabelField(String text) {
        label = new Label(text);
        getStyleClass().add("label-field");
        setSpacing(4);
        getChildren().addAll(label, uiTextField);
    }

    public String getText() {
        return uiTextField.getText();
    }

    public void setText(String text) {
        uiTextField.setText(text);
    }

    /**
     * The field's own property, so a binding follows both typing and setText.
     */
    public StringProperty textProperty() {
        return uiTextField.textProperty();
    }

    /**
     * Null removes the formatter.
     */
    public void setFormatter(TextFormatter<?> formatter) {
        uiTextField.setTextFormatter(formatter);
    }

    public TextField getUiTextField() {
        return uiTextField;
    }

    public void setLabelText(String text) {
        label.setText(text);
    }

    public void setPromptText(String text) {
        uiTextField.setPromptText(text);
    }
}
