/*
 * Asks how to import contacts, using three radio buttons for the mode and a check box for each of
 * the first five columns. The check boxes are enabled only while merge is selected. Any change to
 * the mode or to a box calls updateConfirm. It disables Import when no mode is selected, or when
 * merge is selected with no column ticked. Import closes the dialog and passes the mode and the
 * ticked column indices to the handler set with setOnConfirm.
 */
package norvivex.plugins.phone_book.view;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.plugins.phone_book.PhoneBookPlugin;

/**
 * Asks how to import: replace all contacts, add the imported ones as new, or merge them into the
 * contacts equal in the chosen columns.
 */
public class PhoneBookImportDialog {

    static final String DIALOG_ID = "phone_book_import_dialog";

    /** How to import. */
    public enum Mode {
        REPLACE,
        ADD,
        MERGE
    }

    /** The chosen mode and, for MERGE, the column positions that must match. */
    public record ImportOptions(Mode mode, List<Integer> mergeColumns) {
    }

    private final ToggleGroup modes = new ToggleGroup();
    private final List<CheckBox> columns = new ArrayList<>();
    private final Button confirm = new Button(PhoneBookPlugin.getResourceByName("import"));
    private final VBox wrapper = new VBox(8);
    /**
     * A do-nothing default until setOnConfirm is called.
     */
    private Consumer<ImportOptions> onConfirm = options -> { };

    public PhoneBookImportDialog(List<String> titles) {
        RadioButton replace = mode(Mode.REPLACE, "mode_replace");
        RadioButton add = mode(Mode.ADD, "mode_add");
        RadioButton merge = mode(Mode.MERGE, "mode_merge");
        // Add starts selected and Import starts enabled, which is right for that mode. The
        // listeners below run only on later changes.
        add.setSelected(true);
        HBox columnBoxes = new HBox(8);
        // At most five boxes, and fewer if fewer titles are given.
        for (int i = 0; i < 5 && i < titles.size(); i++) {
            CheckBox column = new CheckBox(titles.get(i));
            // The box keeps its column index, which mergeColumns reads back.
            column.setUserData(i);
            // Bound, not set, so switching modes enables or disables the boxes without any
            // listener.
            column.disableProperty().bind(merge.selectedProperty().not());
            column.selectedProperty().addListener((o, was, is) -> updateConfirm());
            columns.add(column);
            columnBoxes.getChildren().add(column);
        }
        modes.selectedToggleProperty().addListener((o, was, is) -> updateConfirm());
        confirm.setOnAction(e -> {
            close();
            // The mode comes from the selected button's user data, set in mode().
            onConfirm.accept(new ImportOptions((Mode) modes.getSelectedToggle().getUserData(), mergeColumns()));
        });
        Button cancel = new Button(PhoneBookPlugin.getResourceByName("cancel"));
        cancel.setOnAction(e -> close());
        wrapper.setPadding(new Insets(12));
        wrapper.getChildren().addAll(new Label(PhoneBookPlugin.getResourceByName("import_mode")), replace, add, merge,
                columnBoxes, new HBox(6, confirm, cancel));
    }

    private RadioButton mode(Mode mode, String key) {
        RadioButton button = new RadioButton(PhoneBookPlugin.getResourceByName(key));
        button.setUserData(mode);
        button.setToggleGroup(modes);
        return button;
    }

    private List<Integer> mergeColumns() {
        List<Integer> chosen = new ArrayList<>();
        // Indices come out in box order, e.g. ticking boxes 3 and 0 gives [0, 3].
        columns.stream().filter(CheckBox::isSelected).forEach(c -> chosen.add((Integer) c.getUserData()));
        return chosen;
    }

    /** Merging needs at least one column to compare. */
    private void updateConfirm() {
        Toggle selected = modes.getSelectedToggle();
        // && binds before ||, so merge with no ticked column disables Import, and any other
        // selected mode leaves it enabled.
        confirm.setDisable(selected == null || selected.getUserData() == Mode.MERGE && mergeColumns().isEmpty());
    }

    public void setOnConfirm(Consumer<ImportOptions> onConfirm) {
        this.onConfirm = onConfirm;
    }

    private void close() {
        Globals.DIALOGS_SERVICE.closeMessageDialog(DIALOG_ID);
    }

    public Node getWrapper() {
        return wrapper;
    }
}
