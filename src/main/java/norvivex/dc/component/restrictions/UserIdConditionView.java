/*
 * Lets the user pick a server user from a combo box sorted by name, and reports the chosen user's
 * id. The list is rebuilt from the service's user manager when the view is built and again
 * whenever a user is added, and the current selection is kept across each rebuild.
 */
package norvivex.dc.component.restrictions;

import java.util.Comparator;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.service.NorvivexService;

/**
 * A user of the server (kept up to date as a user observer); none chosen becomes the console's own
 * user.
 */
public class UserIdConditionView extends AbstractConditionView implements NorvivexService.UserObserver {

    private final ComboBox<User> comboBox;

    public UserIdConditionView(String title) {
        this(title, new ComboBox<>());
    }

    private UserIdConditionView(String title, ComboBox<User> comboBox) {
        super(title, comboBox);
        this.comboBox = comboBox;
        // Users are shown by name, and a null user shows as an empty string. Typed text is mapped
        // back to a user by looking the name up in the user manager.
        comboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(User user) {
                return user == null ? "" : user.getName();
            }

            @Override
            public User fromString(String name) {
                return Globals.SERVICE.getUserManager().getUserByName(name);
            }
        });
        // Fills the list once at construction; users added later arrive through onUserAdded.
        refresh();
    }

    public ComboBox<User> getComboBox() {
        return comboBox;
    }

    public int getUserId() {
        // Needs a selected user: with none, getValue() is null and this throws
        // NullPointerException. validateAndSetDefaultValueIfNeeded fills an empty choice.
        return comboBox.getValue().getId();
    }

    private void refresh() {
        // The selection is saved before setAll replaces the items, and is put back after sorting.
        User selected = comboBox.getValue();
        comboBox.getItems().setAll(Globals.SERVICE.getUserManager().getUsers());
        // The order ignores case, so "alice" sorts before "Bob".
        comboBox.getItems().sort(Comparator.comparing(User::getName, String.CASE_INSENSITIVE_ORDER));
        comboBox.setValue(selected);
    }

    @Override
    public void onUserAdded(User user) {
        // runLater moves the rebuild onto the JavaFX application thread, where the items of a
        // control must be changed.
        Platform.runLater(this::refresh);
    }

    @Override
    public void validateAndSetDefaultValueIfNeeded() {
        if (comboBox.getValue() == null) {
            comboBox.setValue(Globals.SERVICE.getUserManager().getCurrentUser());
        }
    }
}
