/*
 * Fills the base pane with the view's user list, with cells from UserListViewListCellCallback. A
 * double click hands the selected user to the view as the preset assignee of a new issue. A drag
 * puts plain text such as "ofs-user:42" (for the user with id 42) on the dragboard in LINK mode. A
 * drop target must therefore accept LINK and strip the prefix to get the id.
 */
package norvivex.plugins.ofsV3.view.bar;

import javafx.collections.ObservableList;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import norvivex.model.User;
import norvivex.plugins.ofsV3.view.OfsV3PluginView;

/**
 * The dispatchers of the side bar: double-click opens a new issue for the user, dragging a user
 * onto an issue of the table assigns the issue to them.
 */
public class OFSBarUser extends OFSBarPane<User> {
    /** The data format of a dragged user: its id. */
    public static final String DRAG_PREFIX = "ofs-user:";

    public OFSBarUser(OfsV3PluginView pluginView) {
        super(Type.USERS, pluginView);
        uiList.setItems(pluginView.getUserList());
        uiList.setCellFactory(new UserListViewListCellCallback());
        uiList.getStyleClass().add("ofs-user-list");
        uiList.setOnMouseClicked(event -> {
            User user = uiList.getSelectionModel().getSelectedItem();
            // Uses the selected user, so the first click of the pair is what selects it.
            if (event.getClickCount() == 2 && user != null) {
                getPluginView().createIssue(java.util.List.of(user));
            }
        });
        uiList.setOnDragDetected(event -> {
            User user = uiList.getSelectionModel().getSelectedItem();
            if (user == null) {
                return;
            }
            Dragboard dragboard = uiList.startDragAndDrop(TransferMode.LINK);
            ClipboardContent content = new ClipboardContent();
            content.putString(DRAG_PREFIX + user.getId());
            dragboard.setContent(content);
            event.consume();
        });
        getHolder().setCenter(uiList);
    }

    public void onUserListUpdated(ObservableList<User> users) {
        // Only redraws the cells; the items stay the shared list set in the constructor.
        uiList.refresh();
    }
}
