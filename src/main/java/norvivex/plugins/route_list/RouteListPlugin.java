/*
 * Builds the route list panel: an action bar above the route user table, with the list controller
 * doing the filtering and selection. Selection changes flow back through onSelectionChanged into
 * the action bar's counter. The hide and show action moves the selected ids into or out of
 * hiddenIds, which the table's filter reads through isHidden. The talk action turns the same
 * selection into a dynamic group call through DGUCPlugin. enable must run before the selection,
 * column and talk callbacks can fire, because they use the controller and action bar it creates.
 */
package norvivex.plugins.route_list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.image.Image;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.kotlin.utils.custom.controls.buttons.TSPluginToggleButton;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.dguc.DGUCPlugin;
import norvivex.plugins.dguc.DynamicCall;
import norvivex.plugins.route_list.action.ActionView;
import norvivex.plugins.route_list.action.ColumnRecord;
import norvivex.plugins.route_list.list.RouteListListViewController;
import norvivex.plugins.route_list.list.RouteUserWrapper;
import norvivex.settings.SettingsPresenter;

/**
 * The route list: the field users (TFa, TFi and SDK clients) with their block, route, run and
 * vehicle; the selected ones can be hidden or called together in a group call.
 */
public class RouteListPlugin extends Plugin {

    /**
     * Loaded once for the class. It is null when no bundle exists for the locale, and then
     * getResourceByName hands the keys back unchanged.
     */
    private static final ResourceBundle BUNDLE = loadBundle();

    /** The users moved to the hidden users tab, by id. */
    private final Set<Integer> hiddenIds = ConcurrentHashMap.newKeySet();
    private RouteListListViewController listController;
    private ActionView actionView;
    private VBox view;
    /**
     * True while the hidden users tab is shown. It is set from the action bar's show flag as its
     * inverse and decides which way hideOrShowSelected moves users.
     */
    private boolean hiddenTab;

    public RouteListPlugin() {
        mWeight = 700;
        // getName() already works here, because the static bundle is loaded before any instance is
        // built.
        pluginToggleButton = new TSPluginToggleButton(getName(), Globals.SVG_BUNDLE.getString("route_list_user"), mWeight);
    }

    private static ResourceBundle loadBundle() {
        try {
            return ResourceBundle.getBundle(RouteListPlugin.class.getName(), Globals.getLocale());
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * The text of the key, or the key itself when there is none.
     */
    public static String getResourceByName(String name) {
        try {
            // A key the bundle lacks makes getString throw, and the catch then returns the key.
            // For example, a missing "title" gives the name "title".
            return BUNDLE != null ? BUNDLE.getString(name) : name;
        } catch (Exception e) {
            return name;
        }
    }

    public boolean isHidden(int userId) {
        return hiddenIds.contains(userId);
    }

    @Override
    public void enable() {
        // Each enable builds a fresh controller and action bar, so nothing from an earlier enable
        // is reused.
        listController = new RouteListListViewController();
        // The action bar's callbacks: the route filter, the online filter, the tab switch (which
        // also updates hiddenTab), hide or show, and the column settings.
        actionView = new ActionView(listController::onFilterSwitch, listController::onFilterOfflineSwitch,
                show -> {
                    hiddenTab = !show;
                    listController.onHideUserSwitch(show);
                }, this::hideOrShowSelected, this::columns);
        actionView.setOnTalkButtonClick(unused -> groupTalk());
        listController.setOnUserSelectionChangedCallback(this::onSelectionChanged);
        Node list = listController.getView();
        VBox.setVgrow(list, Priority.ALWAYS);
        view = new VBox(actionView, list);
        view.getStyleClass().add("route-list-plugin");
        view.getStylesheets().add(RouteListPlugin.class.getResource("/css/plugins/route_list/route_list.css").toExternalForm());
        VBox.setVgrow(actionView, Priority.NEVER);
        // The list starts only after the view is built; then the counter is seeded with whatever
        // is already selected.
        listController.start();
        onSelectionChanged(RouteUserWrapper.getSelectedRouteUsers());
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
        // Only the list is stopped; the view and hiddenIds are kept until the next enable replaces
        // the view.
        listController.stop();
    }

    private void onSelectionChanged(Set<Integer> selected) {
        DGUCPlugin dguc = Globals.SERVICE.getPluginManager().getPlugin(DGUCPlugin.class);
        // The second argument says whether a group call is possible, which needs DGUCPlugin to be
        // present and enabled.
        actionView.updateCounter(selected.size(), dguc != null && dguc.isEnabled());
    }

    /** On the route list tab the selected users are hidden, on the hidden users tab shown again; they are unselected. */
    private void hideOrShowSelected() {
        // The loop walks a copy of the items, so changes to the table's list while selections are
        // cleared don't disturb the iteration.
        for (RouteUserWrapper wrapper : new ArrayList<>(listController.getTableView().getItems())) {
            if (wrapper.isSelected()) {
                // On the hidden tab, selected users are taken out of hiddenIds; on the route list
                // tab, they are put in.
                if (hiddenTab) {
                    hiddenIds.remove(wrapper.getId());
                } else {
                    hiddenIds.add(wrapper.getId());
                }
                wrapper.setSelected(false);
            }
        }
        // The list is filtered again so the moved users leave the current tab, and then the
        // counter drops to the new selection.
        listController.invalidateList();
        onSelectionChanged(RouteUserWrapper.getSelectedRouteUsers());
    }

    /** An empty list is filled with the table's columns; a filled one sets which columns show. */
    private void columns(ArrayList<ColumnRecord> records) {
        List<TableColumn<RouteUserWrapper, ?>> columns = listController.getTableView().getColumns();
        // An empty list works as a request for the current state. For example, a table with six
        // columns fills it with six records in column order.
        if (records.isEmpty()) {
            columns.forEach(column -> records.add(new ColumnRecord(column.getId(), column.getText(), column.isVisible())));
            return;
        }
        for (ColumnRecord record : records) {
            // Records are matched to columns by id; a record whose id fits no column changes
            // nothing.
            columns.stream().filter(column -> column.getId().equals(record.id())).forEach(column -> column.setVisible(record.visible()));
        }
    }

    /** A group call of the current user with the selected users, through the dynamic group calls. */
    private void groupTalk() {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        DGUCPlugin dguc = Globals.SERVICE.getPluginManager().getPlugin(DGUCPlugin.class);
        List<Integer> userIds = new ArrayList<>(RouteUserWrapper.getSelectedRouteUsers());
        // Without a current user, dynamic call support or any selected user, no call is created.
        if (currentUser == null || dguc == null || userIds.isEmpty()) {
            return;
        }
        DynamicCall call = new DynamicCall();
        // Every call gets a new random id.
        call.setCallId(UUID.randomUUID().toString());
        call.setCreatorId(currentUser.getId());
        call.setUserIdsToAdd(userIds);
        // Gives a name such as the localized "group_talk" text followed by " #" and the current
        // milliseconds, so names rarely repeat.
        call.setChannelName(getResourceByName("group_talk") + " #" + System.currentTimeMillis());
        // Uses 0 as the parent when the current user is in no channel.
        call.setParentChannelId(currentUser.getChannel() != null ? currentUser.getChannel().getId() : 0);
        dguc.createDynamicCallWithConfigs(call, false, Map.of());
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return getResourceByName("title");
    }

    @Override
    public ProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public SettingsPresenter getSettingsView() {
        return null;
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }
}
