/*
 * A two-tab VBox. The first tab shows the non-temporary channels as a tree of independent
 * checkboxes, rebuilt by reorder whenever a channel is added or removed, and its button turns the
 * online users of the picked channels into a DynamicCall handed to DGUCPlugin. The second tab
 * wires new, edit, remove and refresh buttons to the CSConnectionsController and shows its view.
 * registerObservers starts listening and fills the tree, unregisterObservers stops listening, and
 * a disconnect or removeAllChannels empties the tree.
 */
package norvivex.plugins.dguc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.channel.ChannelServiceListener;
import norvivex.plugins.dguc.cross_server.CSConnectionsController;

/**
 * The DGUC tab: "Dynamic call" picks channels from the channel tree, whose users are called into a
 * new dynamic group call; "Communications" shows the cross-server connections with their actions.
 */
public class DGUCPluginView extends VBox implements ChannelServiceListener {

    private final CSConnectionsController connectionsController;
    private final TabPane tabPane = new TabPane();
    private final TreeView<Channel> channelTree = new TreeView<>();
    private final Button createButton = new Button(DGUCPlugin.getResourceByName("create_call"));

    public DGUCPluginView(CSConnectionsController connectionsController) {
        this.connectionsController = connectionsController;
        getStyleClass().add("dguc-plugin-view");

        channelTree.setId("dgucChannelTree");
        channelTree.setShowRoot(false);
        // The cast holds because reorder builds only CheckBoxTreeItems; the converter shows the
        // channel name, or empty text for an item with no value.
        channelTree.setCellFactory(view -> new CheckBoxTreeCell<>(item -> ((CheckBoxTreeItem<Channel>) item).selectedProperty(),
                new StringConverter<>() {
                    @Override
                    public String toString(TreeItem<Channel> item) {
                        return item.getValue() != null ? item.getValue().getName() : "";
                    }

                    @Override
                    public TreeItem<Channel> fromString(String string) {
                        return null;
                    }
                }));
        VBox.setVgrow(channelTree, Priority.ALWAYS);
        createButton.setId("dgucCreateCall");
        createButton.setOnAction(event -> createCallFromSelection());
        VBox dynamicCallBox = new VBox(8, channelTree, createButton);

        Button newButton = new Button(DGUCPlugin.getResourceByName("button_new"));
        newButton.setOnAction(event -> connectionsController.actionNew(event, null));
        Button editButton = new Button(DGUCPlugin.getResourceByName("button_edit"));
        editButton.setOnAction(event -> connectionsController.actionEdit(event, null));
        Button removeButton = new Button(DGUCPlugin.getResourceByName("button_remove"));
        removeButton.setOnAction(connectionsController::actionRemove);
        Button refreshButton = new Button(Globals.getLocalisedString("refresh"));
        refreshButton.setId("csRefresh");
        refreshButton.setOnAction(event -> connectionsController.actionRefreshAndStopAuto(refreshButton));
        // The refresh button has both an action handler and a mouse-click handler, and the
        // controller gets each event.
        refreshButton.setOnMouseClicked(connectionsController::mouseRefresh);
        VBox.setVgrow(connectionsController.getView(), Priority.ALWAYS);
        VBox connectionsBox = new VBox(8, new HBox(8, newButton, editButton, removeButton, refreshButton), connectionsController.getView());

        tabPane.getTabs().addAll(new Tab(DGUCPlugin.getResourceByName("tab_dynamic_call"), dynamicCallBox),
                new Tab(DGUCPlugin.getResourceByName("tab_cross_connections"), connectionsBox));
        // Tabs cannot be closed; index 1 is the connections tab that openTabMultiOrCrossChannels
        // selects.
        tabPane.getTabs().forEach(tab -> tab.setClosable(false));
        VBox.setVgrow(tabPane, Priority.ALWAYS);
        getChildren().add(tabPane);
    }

    private static ChannelPlugin channelPlugin() {
        return Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
    }

    public void registerObservers() {
        channelPlugin().addListener(this);
        // Fills the tree at once rather than waiting for the first channel event.
        reorder();
    }

    public void unregisterObservers() {
        channelPlugin().removeListener(this);
    }

    /** Rebuilds the channel tree (temporary channels left out), keeping the picks. */
    public void reorder() {
        // Events may come from other threads, so the rebuild is re-posted to the JavaFX thread
        // because it changes the scene graph.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::reorder);
            return;
        }
        // Picks are kept by id, so they survive the rebuild while the channel still exists; a
        // picked channel that is gone or now temporary is dropped.
        Set<Integer> picked = new LinkedHashSet<>();
        getSelectedChannels().forEach(item -> picked.add(item.getValue().getId()));
        CheckBoxTreeItem<Channel> root = new CheckBoxTreeItem<>();
        // Independent items: ticking a parent does not tick its children, so each pick stands for
        // one channel only.
        root.setIndependent(true);
        List<Channel> channels = new ArrayList<>(channelPlugin().getChannels());
        channels.removeIf(Channel::isTemporary);
        // Sorted by id so siblings appear in id order.
        channels.sort((a, b) -> Integer.compare(a.getId(), b.getId()));
        java.util.Map<Integer, CheckBoxTreeItem<Channel>> items = new java.util.HashMap<>();
        for (Channel channel : channels) {
            CheckBoxTreeItem<Channel> item = new CheckBoxTreeItem<>(channel);
            item.setIndependent(true);
            item.setExpanded(true);
            item.setSelected(picked.contains(channel.getId()));
            items.put(channel.getId(), item);
        }
        // A second pass after every item exists, so a child finds its parent whatever the order.
        // Example: channel 5 with parent 2 goes under item 2; channel 2 whose parent is absent,
        // filtered out or itself goes under the root.
        for (Channel channel : channels) {
            CheckBoxTreeItem<Channel> parent = items.get(channel.getParentId());
            (parent != null && channel.getParentId() != channel.getId() ? parent : root).getChildren().add(items.get(channel.getId()));
        }
        channelTree.setRoot(root);
    }

    public void openTabMultiOrCrossChannels(Integer multiChannelId) {
        // Index 1 is the Communications tab.
        tabPane.getSelectionModel().select(1);
    }

    public Collection<TreeItem<Channel>> getSelectedChannels() {
        List<TreeItem<Channel>> selected = new ArrayList<>();
        if (channelTree.getRoot() != null) {
            collect(channelTree.getRoot(), selected);
        }
        return selected;
    }

    /**
     * Depth-first with each parent before its children; a ticked parent and a ticked child are
     * both returned.
     */
    private static void collect(TreeItem<Channel> item, List<TreeItem<Channel>> selected) {
        for (TreeItem<Channel> child : item.getChildren()) {
            if (((CheckBoxTreeItem<Channel>) child).isSelected()) {
                selected.add(child);
            }
            collect(child, selected);
        }
    }

    public int getActiveTab() {
        return tabPane.getSelectionModel().getSelectedIndex();
    }

    /**
     * Calls the online users of the picked channels (the creator left out) into a new dynamic call
     * under the creator's channel through the plugin, then clears the picks.
     */
    private void createCallFromSelection() {
        DGUCPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(DGUCPlugin.class);
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        Set<Integer> channelIds = new LinkedHashSet<>();
        // The channel ids come from the plugin's selection, not from this tree.
        plugin.getSelectedChannels().forEach(channel -> channelIds.add(channel.getId()));
        List<Integer> userIds = new ArrayList<>();
        for (User user : Globals.SERVICE.getUserManager().getUsers()) {
            // Offline users, users with no channel and the creator are left out.
            if (user.isOnline() && user.getChannel() != null && channelIds.contains(user.getChannel().getId())
                    && (currentUser == null || user.getId() != currentUser.getId())) {
                userIds.add(user.getId());
            }
        }
        // Nothing is sent when no one qualifies, and the picks then stay ticked.
        if (userIds.isEmpty()) {
            return;
        }
        DynamicCall dc = new DynamicCall();
        dc.setUserIdsToAdd(userIds);
        // The call sits under the creator's current channel, or under 0 when there is no user or
        // channel.
        dc.setParentChannelId(currentUser != null && currentUser.getChannel() != null ? currentUser.getChannel().getId() : 0);
        plugin.createDynamicCall(dc, false);
        // The picks are cleared only after the call has been handed over.
        getSelectedChannels().forEach(item -> ((CheckBoxTreeItem<Channel>) item).setSelected(false));
    }

    public void reInitWhenConnected() {
        reorder();
    }

    public void onDisconnected() {
        // Posted to the JavaFX thread like the rebuild; the next reorder fills the tree again.
        Platform.runLater(() -> channelTree.setRoot(null));
    }

    @Override
    public void onChannelAdded(Channel channel) {
        // Temporary channels, which include dynamic call channels, are not in the tree, so their
        // events skip the rebuild.
        if (!channel.isTemporary()) {
            reorder();
        }
    }

    @Override
    public void onChannelUpdated(Channel channel) {
    }

    @Override
    public void onChannelRemoved(Channel channel) {
        if (!channel.isTemporary()) {
            reorder();
        }
    }

    @Override
    public void removeAllChannels() {
        Platform.runLater(() -> channelTree.setRoot(null));
    }
}
