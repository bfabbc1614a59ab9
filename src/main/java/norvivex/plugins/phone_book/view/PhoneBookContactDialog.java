/*
 * Builds the form for creating or editing one contact, with four text fields and a growing list of
 * number rows, each an editable type box plus a value field. A null contact means a new one, and
 * at least one empty number row is always shown. Save only gathers the input into a new VCard
 * through contact() and passes it to the handler. The dialog then waits for the caller to report
 * the result: onSaved closes it, onSaveFailed shows the message in red and leaves it open. A
 * Delete button appears only when a delete action is given.
 */
package norvivex.plugins.phone_book.view;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.plugins.phone_book.PhoneBookColumns;
import norvivex.plugins.phone_book.PhoneBookPlugin;
import norvivex.plugins.sip_bridge.model.VCard;

/**
 * Creates or edits one contact: the four text columns and its numbers, each with a type (blank for
 * a SIP number, NORVIVEX for a user, TETRA). Save hands a copy of the contact (same id, etag and
 * UID) to the save handler; the dialog closes once it was saved and shows why it was not.
 */
public class PhoneBookContactDialog {

    static final String DIALOG_ID = "phone_book_contact_dialog";

    private final VCard original;
    private final Runnable onDelete;
    private final TextField category = new TextField();
    private final TextField description = new TextField();
    private final TextField name = new TextField();
    private final TextField addInfo = new TextField();
    private final VBox numbers = new VBox(4);
    /**
     * Parallel lists: the type box and value field at the same index form one number row.
     */
    private final List<ComboBox<String>> types = new ArrayList<>();
    private final List<TextField> values = new ArrayList<>();
    private final Label error = new Label();
    private final VBox wrapper = new VBox(8);
    private Consumer<VCard> onSave = vc -> { };

    /**
     * @param contact  the contact to edit, or null for a new one
     * @param onDelete offered as a Delete button when not null
     */
    public PhoneBookContactDialog(VCard contact, Runnable onDelete) {
        this.original = contact;
        this.onDelete = onDelete;
        build();
    }

    private void build() {
        // Titles 0 to 3 label the text fields in the order of the fields array, and title 4 labels
        // the numbers section.
        List<String> titles = PhoneBookColumns.defaultTitles();
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(6);
        TextField[] fields = {category, description, name, addInfo};
        for (int i = 0; i < fields.length; i++) {
            grid.addRow(i, new Label(titles.get(i)), fields[i]);
            fields[i].setPrefColumnCount(24);
        }
        if (original != null) {
            category.setText(original.org);
            description.setText(original.note);
            name.setText(original.fn);
            addInfo.setText(original.title);
            original.tels.forEach(t -> addNumber(t.type(), t.value()));
        }
        // A new contact, or one with no numbers, gets one empty row to type into.
        if (values.isEmpty()) {
            addNumber("", "");
        }
        Button addNumber = new Button(PhoneBookPlugin.getResourceByName("add_number"));
        addNumber.setOnAction(e -> addNumber("", ""));
        Button save = new Button(PhoneBookPlugin.getResourceByName("save"));
        // The default button, so Enter in the form triggers Save.
        save.setDefaultButton(true);
        save.setOnAction(e -> {
            // The old error is cleared before each try, so an error only shows if this save fails
            // again.
            error.setText("");
            // The dialog stays open here and closes only when onSaved is called.
            onSave.accept(contact());
        });
        Button cancel = new Button(PhoneBookPlugin.getResourceByName("cancel"));
        cancel.setOnAction(e -> close());
        HBox buttons = new HBox(6);
        if (onDelete != null) {
            Button delete = new Button(PhoneBookPlugin.getResourceByName("delete_contact"));
            delete.setOnAction(e -> {
                // The dialog is closed before the delete action runs.
                close();
                onDelete.run();
            });
            buttons.getChildren().add(delete);
        }
        buttons.getChildren().addAll(save, cancel);
        error.setWrapText(true);
        error.setStyle("-fx-text-fill: red;");
        wrapper.setPadding(new Insets(12));
        wrapper.getChildren().addAll(new Label(PhoneBookPlugin.getResourceByName("contact_title")), grid,
                new Label(titles.get(4)), numbers, addNumber, error, buttons);
    }

    private void addNumber(String type, String value) {
        ComboBox<String> typeBox = new ComboBox<>();
        typeBox.getItems().addAll("", "NORVIVEX", "TETRA", "SIP");
        typeBox.setEditable(true);
        // A null type becomes blank, the same as a SIP number.
        typeBox.setValue(type != null ? type : "");
        typeBox.setPromptText(PhoneBookPlugin.getResourceByName("number_type"));
        TextField valueField = new TextField(value);
        valueField.setPromptText(PhoneBookPlugin.getResourceByName("number_value"));
        types.add(typeBox);
        values.add(valueField);
        numbers.getChildren().add(new HBox(6, typeBox, valueField));
    }

    /** The contact as entered: a copy of the edited one, or a new one. */
    private VCard contact() {
        VCard vc = new VCard();
        if (original != null) {
            // Uid, id and etag carry over so the result replaces the edited contact and is not a
            // new one.
            vc.setUid(original.uid);
            vc.setId(original.getId());
            vc.setEtag(original.getEtag());
        }
        vc.org = text(category);
        vc.note = text(description);
        vc.fn = text(name);
        vc.title = text(addInfo);
        // A row with a blank value is dropped, whatever its type.
        for (int i = 0; i < values.size(); i++) {
            String value = text(values.get(i));
            if (value != null) {
                // Read from the editor, so text typed but not yet committed to the box's value
                // still counts.
                String type = types.get(i).getEditor().getText();
                // A missing type is stored as blank, and any other type is trimmed.
                vc.tels.add(new VCard.Tel(type == null ? "" : type.trim(), value));
            }
        }
        return vc;
    }

    private static String text(TextField field) {
        String text = field.getText();
        // Blank or null input becomes null; anything else loses its outer whitespace, so "  Ann "
        // becomes "Ann".
        return text == null || text.isBlank() ? null : text.trim();
    }

    public void setOnSave(Consumer<VCard> onSave) {
        this.onSave = onSave;
    }

    /** The contact was saved: the dialog closes. */
    public void onSaved() {
        close();
    }

    /** The contact was not saved: the dialog stays open and says why. */
    public void onSaveFailed(String message) {
        error.setText(message);
    }

    private void close() {
        Globals.DIALOGS_SERVICE.closeMessageDialog(DIALOG_ID);
    }

    public Node getWrapper() {
        return wrapper;
    }
}
