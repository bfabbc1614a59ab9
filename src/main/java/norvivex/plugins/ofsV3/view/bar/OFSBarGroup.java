/*
 * Bar pane that lists Redmine groups (teams) and shows the members of the selected one. Its work
 * mode decides what uiMainBox holds: in the normal and delete modes it shows the group list and
 * members, and in the create and edit modes it shows filtered candidate users, edit buttons and
 * the member list. The Create and Edit clicks snapshot the members into prevGroupUser. Save then
 * diffs against that snapshot and sends create or update calls to RedmineManager, and Cancel
 * restores the snapshot. Each create, update or delete callback reloads the group list. A double
 * click or the Assign Team button sends the selected group and its members to the plugin's
 * handler.
 */
package norvivex.plugins.ofsV3.view.bar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.bridge.BridgePlugin;
import norvivex.plugins.ofsV3.OFSPluginEvent;
import norvivex.plugins.ofsV3.WorkMode;
import norvivex.plugins.ofsV3.redmine.RedmineManager;
import norvivex.plugins.ofsV3.redmine.bean.RedmineGroup;
import norvivex.plugins.ofsV3.redmine.bean.RedmineGroupSingle;
import norvivex.plugins.ofsV3.view.OfsV3PluginView;

public class OFSBarGroup extends OFSBarPane<RedmineGroup>
{
    private static final Logger logger = LoggerFactory.getLogger(OFSBarGroup.class.getName());

    /**
     * Candidate users, filtered to server users and further by uiUserFilter.
     */
    private ListView<User> uiAllUsers;
    /**
     * Members of the selected group, or the membership being edited.
     */
    private ListView<User> uiGroupUsers;
    private UserFilter uiUserFilter;
    private VBox uiMainBox;
    private VBox uiEditTools;

    private BarButton uiAssignUser;
    private BarButton uiAssignAllUser;

    private BarButton uiDeleteUser;
    private BarButton uiDeleteAllUsers;

    private HBox uiEditTask;
    private BarButton uiAssignGroup;

    /**
     * Member list saved when Create or Edit is clicked; null until one of those is clicked.
     */
    private ObservableList<User> prevGroupUser;

    public OFSBarGroup(OfsV3PluginView pluginView) {
        super(Type.GROUPS, pluginView);
        init();
    }

    private void init() {
        // A double click on a group assigns it, the same as the Assign Team button.
        uiList.setOnMouseClicked((event) -> {
            if (event.getClickCount() == 2) {
                assignSelectedGroup();
            }
        });
        // Every selection change reloads that group's members from the server.
        uiList.getSelectionModel().selectedItemProperty().addListener(observable -> { updateSelectedGroup(); });

        // Shared with uiUserFilter, so the candidate list shows only users that pass both
        // BridgePlugin.isUserFromServer and the text filter.
        FilteredList<User> filteredList = new FilteredList<>(getPluginView().getUserList(),
                p -> BridgePlugin.isUserFromServer(p));

        uiAllUsers = new ListView<>();
        uiAllUsers.setCellFactory(new UserListViewListCellCallback());
        uiAllUsers.getStyleClass().add("ofs-user-list");
        uiAllUsers.setItems(filteredList);
        // A double click toggles the clicked user in or out of the member list.
        uiAllUsers.setOnMouseClicked( event -> {
            if (event.getClickCount() == 2 && uiAllUsers.getSelectionModel() != null
                    && uiAllUsers.getSelectionModel().getSelectedItem() != null) {
                User user = uiAllUsers.getSelectionModel().getSelectedItem();
                if (uiGroupUsers.getItems().contains(user)) {
                    uiGroupUsers.getItems().remove(user);
                }
                else {
                    uiGroupUsers.getItems().add(user);
                }
            }
        });
        // All edit buttons share buttonHandler, and parseButtonEvent tells them apart by event
        // source.
        uiAssignUser = new BarButton(this, "assign_user", buttonHandler);
        uiAssignAllUser = new BarButton(this, "assign_all_users", buttonHandler);
        uiDeleteUser = new BarButton(this, "delete_user", buttonHandler);
        uiDeleteAllUsers = new BarButton(this, "delete_all_users", buttonHandler);
        uiEditTools = new VBox(0, uiAssignUser, uiAssignAllUser, uiDeleteUser, uiDeleteAllUsers);
        uiEditTools.setPadding(new Insets(5, 0, 5, 0));

        uiUserFilter = new UserFilter(this, filteredList);

        uiGroupUsers = new ListView<>();
        uiGroupUsers.setCellFactory(new UserListViewListCellCallback());
        uiGroupUsers.getStyleClass().add("ofs-user-list");
        // Removal works only while uiList is off screen, which is the case only in the create and
        // edit layouts.
        uiGroupUsers.setOnMouseClicked( event -> {
            if (event.getClickCount() == 2 && uiGroupUsers.getSelectionModel() != null) {
                if (!uiMainBox.getChildren().contains(uiList)) {
                    uiGroupUsers.getItems().remove(uiGroupUsers.getSelectionModel().getSelectedItem());
                }
            }
        });

        // Shown only in the task modes, through uiEditTask.
        uiAssignGroup = new BarButton(this, "Assign Team", buttonHandler);
        uiEditTask = new HBox(2, uiAssignGroup);
        uiEditTask.setPadding(new Insets(5, 0, 0, 0));

        // Must exist before setWorkMode runs, since that method fills it. The spacing of -1
        // overlaps neighbouring children by one pixel.
        uiMainBox = new VBox(-1);
        getHolder().setCenter(uiMainBox);

        // Assign and delete are disabled while their list has no selection, so their handlers
        // never get a null selection from a click.
        BooleanBinding bindAssignUser = uiAllUsers.getSelectionModel().selectedItemProperty().isNull();
        uiAssignUser.disableProperty().bind(bindAssignUser);

        BooleanBinding bindDeleteUser = uiGroupUsers.getSelectionModel().selectedItemProperty().isNull();
        uiDeleteUser.disableProperty().bind(bindDeleteUser);

        // Starts in the layout with the group list and members.
        setWorkMode(WorkMode.NORMAL_BAR);
    }

    private void updateSelectedGroup() {
        if (uiList.getSelectionModel().getSelectedItem() != null) {
            Long idGroup = uiList.getSelectionModel().getSelectedItem().getId();
            // The reply arrives through a callback. Member ids are mapped to User objects by the
            // user manager, and the items are replaced with a new list, which leaves any
            // prevGroupUser snapshot untouched.
            RedmineManager.getInstance().readGroup(idGroup, e -> {
                        RedmineGroupSingle groupReply = e.getResult();
                        if (groupReply != null && groupReply.getRedmineGroup() != null) {
                            List<User> groupUsers = Arrays.asList(groupReply.getRedmineGroup().getUsers()).stream()
                                    .map(m -> Globals.SERVICE.getUserManager().getUser(m.getId().intValue()))
                                    .collect(Collectors.toList());
                            uiGroupUsers.setItems(FXCollections.observableArrayList(groupUsers));
                        }
                    });
        }
    }

    /**
     * Runs after each server change: it clears the selection, reloads the host groups and empties
     * the member list.
     */
    private void updateTeamBar()
    {
        logger.info("Update TEAM bar...");
        uiList.getSelectionModel().clearSelection();
        uiList.setItems(RedmineManager.getInstance().getHostGroups());
        uiGroupUsers.getItems().clear();
    }

    private void assignSelectedGroup() {
        if (uiList.getSelectionModel().isEmpty()) {
            return;
        }
        logger.info("assignSelectedGroup(): " + uiList.getSelectionModel().getSelectedItem());
        if (getPluginView() != null) {
            // The event carries the group together with the currently shown members.
            getPluginView().getOfsHandler().handle(new OFSPluginEvent(OFSPluginEvent.ASSIGN_GROUP_TO_ISSUE,
                    uiList.getSelectionModel().getSelectedItem(), uiGroupUsers.getItems()));
        }
    }

    @Override
    public void setWorkMode(WorkMode workMode) {
        super.setWorkMode(workMode);
        // Each edit layout clears and rebuilds the box. The task modes only add or remove the
        // Assign Team row, and the check prevents adding it twice.
        switch (workMode) {
            case NORMAL_BAR:
            case DELETE_BAR:
                uiMainBox.getChildren().clear();
                uiMainBox.getChildren().addAll(uiList, uiGroupUsers);
                break;
            case CREATE_BAR:
                uiMainBox.getChildren().clear();
                uiMainBox.getChildren().addAll(uiUserFilter, uiAllUsers, uiEditTools, uiGroupUsers);
                // A new group starts with no members.
                uiGroupUsers.getItems().clear();
                break;
            case EDIT_BAR:
                uiMainBox.getChildren().clear();
                uiMainBox.getChildren().addAll(uiUserFilter, uiAllUsers, uiEditTools, uiGroupUsers);
                // Needs a selected group, whose name is copied into the name field for editing.
                uiBarName.setText(uiList.getSelectionModel().getSelectedItem().getName());
                break;
            case CREATE_TASK:
            case EDIT_TASK:
                if (!uiMainBox.getChildren().contains(uiEditTask)) {
                    uiMainBox.getChildren().add(uiEditTask);
                }
                break;
            case NORMAL_TASK:
                uiMainBox.getChildren().remove(uiEditTask);
                break;
        }
    }

    @Override
    protected void parseButtonEvent(MouseEvent event) {
        // The base class handles its own buttons first, and then this class reacts to the same
        // event.
        super.parseButtonEvent(event);
        if (event.getSource().equals(uiAssignUser)) {
            User user = uiAllUsers.getSelectionModel().getSelectedItem();
            // Members are kept free of duplicates.
            if (!uiGroupUsers.getItems().contains(user)) {
                uiGroupUsers.getItems().add(user);
            }
        }
        else if (event.getSource().equals(uiAssignAllUser)) {
            for (User user: uiAllUsers.getItems()) {
                if (!uiGroupUsers.getItems().contains(user)) {
                    uiGroupUsers.getItems().add(user);
                }
            }
        }
        else if (event.getSource().equals(uiDeleteUser)) {
            uiGroupUsers.getItems().remove(uiGroupUsers.getSelectionModel().getSelectedItem());
        }
        else if (event.getSource().equals(uiDeleteAllUsers)) {
            uiGroupUsers.getItems().clear();
        }
        else if (event.getSource().equals(uiSaveChanges)) {
            // No selection means a new group, because the Create handler clears the selection. The
            // group gets a null id and the typed name, and null members are skipped.
            if (uiList.getSelectionModel().isEmpty()) {
                RedmineGroup group = new RedmineGroup(null, uiBarName.getText());
                List<Long> addList = new ArrayList<>();
                for (User user: uiGroupUsers.getItems()) {
                    if (user != null) {
                        addList.add((long) user.getId());
                    }
                }
                RedmineManager.getInstance().createGroup(group, addList, e -> updateTeamBar());
            }
            else {
                RedmineGroup group = uiList.getSelectionModel().getSelectedItem();
                // The selected group is renamed in place before the update is sent.
                group.setName(uiBarName.getText());
                List<Long> addList = new ArrayList<>();
                List<Long> delList = new ArrayList<>();
                HashMap<Long, User> prevMap = new HashMap<>();
                // Relies on prevGroupUser being set by the Edit click. Both sides are keyed by id,
                // so users repeated on one side count once.
                prevGroupUser.forEach(user -> prevMap.put((long) user.getId(), user));
                HashMap<Long, User> newMap = new HashMap<>();
                uiGroupUsers.getItems().forEach(user -> newMap.put((long) user.getId(), user));

                // diff the members before and after editing into removals and additions
                prevMap.forEach((key, value) -> {
                    // For example, a snapshot of {1, 2} and current members {2, 3} give delList
                    // [1] and addList [3].
                    if (!newMap.containsKey(key)) {
                        delList.add(key);
                    }
                });
                newMap.forEach((key, value) -> {
                    if (!prevMap.containsKey(key)) {
                        addList.add(key);
                    }
                });
                RedmineManager.getInstance().updateGroup(new RedmineGroupSingle(group), group.getId(), addList,
                        delList, e -> updateTeamBar());
            }
        }
        else if (event.getSource().equals(uiCreate)) {
            // Clearing the selection makes the later Save take the create path.
            uiList.getSelectionModel().clearSelection();
            prevGroupUser = FXCollections.observableArrayList(uiGroupUsers.getItems());
        }
        else if (event.getSource().equals(uiEdit)) {
            prevGroupUser = FXCollections.observableArrayList(uiGroupUsers.getItems());
        }
        else if (event.getSource().equals(uiCancelChanges)) {
            // The snapshot list itself becomes the member list's items.
            uiGroupUsers.setItems(prevGroupUser);
        }
        else if (event.getSource().equals(uiSaveDelete)) {
            // Deletes only when the base class has recorded a deletedItem.
            if (deletedItem != null) {
                RedmineManager.getInstance().deleteGroup(deletedItem.getId(), e -> updateTeamBar());
            }
        }
        else if (event.getSource().equals(uiAssignGroup)) {
            assignSelectedGroup();
        }

    }

}
