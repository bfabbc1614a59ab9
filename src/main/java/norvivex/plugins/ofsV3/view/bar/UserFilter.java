/*
 * Turns a text field into a search box for a FilteredList of users. On each text change it sets a
 * new predicate that requires the predicate the list had at construction and a case-insensitive
 * name match. The base predicate is read only once, so any predicate set on the list later is
 * replaced at the next keystroke. Blank text leaves only the base filter.
 */
package norvivex.plugins.ofsV3.view.bar;

import java.util.function.Predicate;

import javafx.collections.transformation.FilteredList;
import javafx.scene.control.TextField;

import norvivex.model.User;
import norvivex.plugins.ofsV3.OfsV3Plugin;

/**
 * A search field over a user list: only users whose name contains the text (any case) stay, on top
 * of the list's own filter.
 */
public class UserFilter extends TextField {

    public UserFilter(OFSBarPane<?> pane, FilteredList<User> list) {
        setPromptText(OfsV3Plugin.getResourceByName("search"));
        @SuppressWarnings("unchecked")
        Predicate<User> base = (Predicate<User>) list.getPredicate();
        textProperty().addListener((observable, old, text) -> list.setPredicate(user ->
                (base == null || base.test(user))
                        && (text == null || text.isBlank() || user.getName().toLowerCase().contains(text.toLowerCase()))));
    }
}
