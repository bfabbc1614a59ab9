/*
 * Creates cells for user lists that show the user's name.
 */
package norvivex.plugins.ofsV3.view.bar;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import norvivex.model.User;

/**
 * Cells of the side bar's user lists: the user's name.
 */
public class UserListViewListCellCallback implements Callback<ListView<User>, ListCell<User>> {

    @Override
    public ListCell<User> call(ListView<User> listView) {
        return new ListCell<>() {
            @Override
            protected void updateItem(User user, boolean empty) {
                super.updateItem(user, empty);
                // Empty or recycled cells must get null text, or a reused cell would keep a
                // previous user's name.
                setText(empty || user == null ? null : user.getName());
            }
        };
    }
}
