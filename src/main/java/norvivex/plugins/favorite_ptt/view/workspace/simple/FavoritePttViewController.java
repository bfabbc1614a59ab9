/*
 * Drives the favourite-PTT workspace: a header with a back button, the page title and an add
 * button, above a scrolling flow of tiles. load asks FavoritePttSettings for the tile list and, on
 * the FX thread, replaces favoritePtts and calls showPage. showPage removes every listener bound
 * for the previous tiles, builds one SimpleFpttButton per tile of the current page in ascending
 * order, and binds talker, status and listening listeners for them. Presses dispatch by tile type
 * to talking, dynamic calls, listening, emergency, page navigation or per-tile call handlers, and
 * releases end PTT for the talk types. edit opens the configurator stage; its save and remove
 * actions update the list, store it through the settings and redraw.
 */
package norvivex.plugins.favorite_ptt.view.workspace.simple;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import de.vontis.vontis.NorvivexProto;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDC;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.chat2.ChatPlugin;
import norvivex.plugins.chat2.message.status_message.StatusMessage;
import norvivex.plugins.chat2.message.status_message.StatusMessageListener;
import norvivex.plugins.dguc.DGUCPlugin;
import norvivex.plugins.dguc.DynamicCall;
import norvivex.plugins.emergency.EmergencyPlugin;
import norvivex.plugins.favorite_ptt.FavoritePtt;
import norvivex.plugins.favorite_ptt.FavoritePttPlugin;
import norvivex.plugins.favorite_ptt.settings.FavoritePttSettings;
import norvivex.plugins.favorite_ptt.view.configurator.FavoritePttConfiguratorDialog;
import norvivex.plugins.favorite_ptt.view.workspace.simple.handler.LXRCallFavoritePttHandler;
import norvivex.plugins.favorite_ptt.view.workspace.simple.handler.SipCallFavoritePttHandler;
import norvivex.plugins.favorite_ptt.view.workspace.simple.handler.TetraCallFavoritePttHandler;
import norvivex.plugins.join_to_talk.JoinToTalkPlugin;
import norvivex.plugins.workgroups.Workgroup;
import norvivex.plugins.workgroups.WorkgroupsPlugin;
import norvivex.service.MessageType;

/**
 * The favourite-PTT workspace: the tiles of the current page, loaded from FavoritePttSettings
 * (local or the user's remote file). Pressing a tile runs what its type says; an inner page tile
 * opens its page, Back returns to the page above.
 */
public class FavoritePttViewController {

    private static final Logger logger = LoggerFactory.getLogger(FavoritePttViewController.class);

    /**
     * Taken from the shared settings store once, when the controller is built.
     */
    private final FavoritePttSettings settings = NorvivexDC.SETTINGS.getSettings(FavoritePttSettings.class);
    private final BorderPane view = new BorderPane();
    private final FlowPane tilePane = new FlowPane(8, 8);
    private final Label pageLabel = new Label();
    private final Button backButton = new Button("<");
    private final Button addButton = new Button("+");
    private Stage configuratorStage;
    private FavoritePttConfiguratorDialog configurator;
    /**
     * Holds only the tiles of the current page; every showPage rebuilds it.
     */
    private final List<SimpleFpttButton> tiles = new ArrayList<>();
    /**
     * Every listener added by createTile or bindStatus registers its removal here; showPage runs
     * them first, so listeners of discarded tiles stop updating them.
     */
    private final List<Runnable> unbinders = new ArrayList<>();
    /** The call each DYNAMIC/PTV/MPTV tile made last, by tile id. */
    private final Map<Integer, String> lastDynamicCallIds = new HashMap<>();
    /** The press handler of each SIP/TETRA/LXR tile, by tile id; it keeps the tile's last call. */
    private final Map<Integer, SipCallFavoritePttHandler> callHandlers = new HashMap<>();

    /**
     * Replaced as a whole by load; the editor's save and remove change it in place.
     */
    private List<FavoritePtt> favoritePtts = new ArrayList<>();
    /** Id of the inner page tile whose page is shown; 0 for the first page. */
    private int pageIndex = 0;
    /**
     * Stack of the pages above the current one: openPage pushes and closePage pops. E.g. first
     * page 0, then open 5, then open 9 gives [0, 5] with pageIndex 9, and Back returns to 5 with
     * [0].
     */
    private final List<Integer> pageChain = new ArrayList<>();

    public FavoritePttViewController() {
        tilePane.setPadding(new Insets(10));
        ScrollPane scrollPane = new ScrollPane(tilePane);
        scrollPane.setFitToWidth(true);
        backButton.setOnAction(e -> closePage());
        addButton.setOnAction(e -> edit(new FavoritePtt()));
        HBox header = new HBox(8, backButton, pageLabel, addButton);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(6, 10, 0, 10));
        view.setTop(header);
        view.setCenter(scrollPane);
        // At this point the tile list is still empty, so the header shows the plugin title and
        // hides the back button.
        showPageHeader();
    }

    public Node getView() {
        return view;
    }

    public FavoritePttSettings getSettings() {
        return settings;
    }

    public List<FavoritePtt> getFavoritePtts() {
        // Returns the live list, not a copy.
        return favoritePtts;
    }

    public List<SimpleFpttButton> getTiles() {
        return tiles;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** Loads the tiles (local settings or the remote file) and shows the current page. */
    public void load() {
        // The download callback may arrive off the FX thread, so the assignment and the redraw are
        // posted with runLater. A null list becomes empty, and the list is copied so that
        // favoritePtts is always an ArrayList this class can add to and remove from.
        settings.download(list -> Platform.runLater(() -> {
            favoritePtts = list != null ? new ArrayList<>(list) : new ArrayList<>();
            showPage();
        }));
    }

    public void showPage() {
        // Runs before the tiles are dropped, so no old listener keeps a reference to a tile that
        // is gone.
        unbinders.forEach(Runnable::run);
        unbinders.clear();
        tiles.clear();
        favoritePtts.stream()
                .filter(f -> Objects.requireNonNullElse(f.getParentTileIndex(), 0) == pageIndex)
                .sorted(Comparator.comparingInt(FavoritePtt::getOrder))
                .forEach(f -> tiles.add(createTile(f)));
        tilePane.getChildren().setAll(tiles);
        showPageHeader();
    }

    private void showPageHeader() {
        backButton.setVisible(pageIndex != 0);
        // The add button needs both a logged-in user and the edit right; it is re-checked on every
        // redraw.
        addButton.setVisible(Globals.SERVICE.getUserManager().getCurrentUser() != null && FavoritePttSettings.canEditFPTT());
        FavoritePtt page = find(pageIndex);
        // The label shows the open inner page's name, or the plugin title on the first page or
        // when no tile has that id.
        pageLabel.setText(page != null ? page.getName() : FavoritePttPlugin.getResourceByName("title"));
    }

    /**
     * Linear search that returns the first tile with the id, or null.
     */
    private FavoritePtt find(int id) {
        for (FavoritePtt f : favoritePtts) {
            if (f.getId() == id) {
                return f;
            }
        }
        return null;
    }

    private SimpleFpttButton createTile(FavoritePtt favoritePtt) {
        SimpleFpttButton tile = new SimpleFpttButton(favoritePtt);
        tile.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            // A secondary press opens the editor instead of acting, and the matching secondary
            // release is ignored below, so right-clicking never starts or stops talking.
            if (e.getButton() == MouseButton.SECONDARY) {
                edit(favoritePtt);
            } else {
                onPressed(tile);
            }
        });
        tile.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
            if (e.getButton() != MouseButton.SECONDARY) {
                onReleased(tile);
            }
        });
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        // Only ids above 0 are looked up; 0 means the tile has no channel.
        Channel channel = favoritePtt.getChannelId() > 0 && channelPlugin != null
                ? channelPlugin.getChannel(favoritePtt.getChannelId()) : null;
        if (channel != null) {
            // Property changes may come off the FX thread, so the talker name is posted with
            // runLater; the current name is set directly once.
            ChangeListener<String> talker = (obs, old, name) -> Platform.runLater(() -> tile.setWhoTalkingToPrint(name));
            channel.talkingUserNameProperty().addListener(talker);
            tile.setWhoTalkingToPrint(channel.getTalkingUserName());
            unbinders.add(() -> channel.talkingUserNameProperty().removeListener(talker));
            bindStatus(tile, channel.getId());
        }
        switch (favoritePtt.getType()) {
            case SIP_CALL, TETRA_CALL -> tile.setCrossChannelsToPrint(favoritePtt.getSipResource());
            // E.g. gate "G1,G2" and resource "R" give "G1,G2 R"; a blank resource gives "G1,G2".
            case LXR_CALL -> tile.setCrossChannelsToPrint(joinNonBlank(favoritePtt.getLxrGate(), favoritePtt.getLxrResource()));
            case CHANNEL_LISTEN -> {
                // A listen tile is active only while every one of its channels is listening; a
                // change on any of them recomputes that.
                tile.setActive(isListeningAll(favoritePtt));
                for (Channel listened : listenChannels(favoritePtt)) {
                    ChangeListener<Boolean> listening = (obs, old, now) ->
                            Platform.runLater(() -> tile.setActive(isListeningAll(favoritePtt)));
                    listened.listeningProperty().addListener(listening);
                    unbinders.add(() -> listened.listeningProperty().removeListener(listening));
                }
            }
            default -> {
            }
        }
        return tile;
    }

    private static String joinNonBlank(String a, String b) {
        // A missing first part gives an empty start, e.g. (null, "R") gives " R".
        return (a != null ? a : "") + (b != null && !b.isBlank() ? " " + b : "");
    }

    private void bindStatus(SimpleFpttButton tile, int channelId) {
        ChatPlugin chatPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChatPlugin.class);
        // Without the chat plugin or its manager, the tile shows no channel status.
        if (chatPlugin == null || chatPlugin.getStatusMessageManager() == null) {
            return;
        }
        StatusMessageListener listener = new StatusMessageListener() {
            @Override
            public void statusMessageReceived(int id, StatusMessage statusMessage) {
                // A null status message clears the tile's status text.
                Platform.runLater(() -> tile.setChannelStatusToPrint(statusMessage != null ? statusMessage.getText() : ""));
            }

            @Override
            public void statusMessageCreated(StatusMessage statusMessage) {
            }

            @Override
            public void statusMessageUpdated(StatusMessage statusMessage) {
            }

            @Override
            public void statusMessageDeleted(Integer statusMessageId) {
            }
        };
        // Registered for the tile's channel only; the matching removal joins the unbinders.
        chatPlugin.getStatusMessageManager().addListener(listener, channelId);
        unbinders.add(() -> chatPlugin.getStatusMessageManager().removeListener(listener));
    }

    void onPressed(SimpleFpttButton tile) {
        FavoritePtt favoritePtt = tile.getFavoritePtt();
        logger.info("Favourite PTT '{}' ({}) pressed", favoritePtt.getName(), favoritePtt.getType());
        // STATIC, DYNAMIC, PTV, MPTV and EMERGENCY fall through to mark the tile active; listen,
        // page, call and unknown types return without doing so.
        switch (favoritePtt.getType()) {
            case STATIC -> talkIn(favoritePtt.getChannelId());
            case DYNAMIC -> startDynamicCall(favoritePtt, Map.of());
            // PTV and MPTV differ from DYNAMIC only in the config flag handed to the dynamic-call
            // plugin.
            case PTV -> startDynamicCall(favoritePtt, Map.of("ptv", "1"));
            case MPTV -> startDynamicCall(favoritePtt, Map.of("ptvm", "1"));
            case CHANNEL_LISTEN -> {
                toggleListening(favoritePtt);
                return;
            }
            case EMERGENCY -> {
                EmergencyPlugin emergencyPlugin = Globals.SERVICE.getPluginManager().getPlugin(EmergencyPlugin.class);
                if (emergencyPlugin != null) {
                    emergencyPlugin.makeEmergency();
                }
            }
            case INNER_PAGE -> {
                openPage(favoritePtt.getId());
                return;
            }
            case SIP_CALL, TETRA_CALL, LXR_CALL -> {
                // One handler per tile id is created on the first press and then reused, so it
                // keeps the tile's last call; SIP_CALL reaches the default branch.
                callHandlers.computeIfAbsent(favoritePtt.getId(), id -> switch (favoritePtt.getType()) {
                    case TETRA_CALL -> new TetraCallFavoritePttHandler(this, favoritePtt);
                    case LXR_CALL -> new LXRCallFavoritePttHandler(this, favoritePtt);
                    default -> new SipCallFavoritePttHandler(this, favoritePtt);
                }).onFavoritePttPressed();
                return;
            }
            default -> {
                logger.warn("Favourite PTT type {} is not handled", favoritePtt.getType());
                return;
            }
        }
        tile.setActive(true);
    }

    void onReleased(SimpleFpttButton tile) {
        FavoritePtt.Type type = tile.getFavoritePtt().getType();
        // Only the talk types end PTT on release, resetting join-to-talk first.
        if (type == FavoritePtt.Type.STATIC || type == FavoritePtt.Type.DYNAMIC
                || type == FavoritePtt.Type.PTV || type == FavoritePtt.Type.MPTV) {
            JoinToTalkPlugin joinToTalk = Globals.SERVICE.getPluginManager().getPlugin(JoinToTalkPlugin.class);
            if (joinToTalk != null) {
                joinToTalk.reset();
            }
            Globals.SERVICE.getPttManager().requestOrTogglePtt(false, false);
        }
        // A listen tile's active state follows its channels, so release leaves it; every other
        // tile is cleared, including those a press never marked.
        if (type != FavoritePtt.Type.CHANNEL_LISTEN) {
            tile.setActive(false);
        }
    }

    /** Joins the channel (if not in it) and talks once there. */
    public void talkIn(int channelId) {
        // Without the join-to-talk plugin the press does nothing.
        JoinToTalkPlugin joinToTalk = Globals.SERVICE.getPluginManager().getPlugin(JoinToTalkPlugin.class);
        if (joinToTalk != null) {
            joinToTalk.joinAndTalk(channelId);
        }
    }

    /**
     * Talks in the call this tile made last while it exists; otherwise makes a new call with the
     * tile's users and talks in it once it is up.
     */
    private void startDynamicCall(FavoritePtt favoritePtt, Map<String, String> configs) {
        DGUCPlugin dgucPlugin = Globals.SERVICE.getPluginManager().getPlugin(DGUCPlugin.class);
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        if (dgucPlugin == null || currentUser == null) {
            return;
        }
        // The earlier call is reused only while both the call and its channel still exist;
        // otherwise a new call is made.
        DynamicCall existing = dgucPlugin.getDynamicCall(lastDynamicCallIds.get(favoritePtt.getId()));
        Channel existingChannel = existing != null ? dgucPlugin.getChannel(existing) : null;
        if (existingChannel != null) {
            talkIn(existingChannel.getId());
            return;
        }
        List<Integer> userIds = resolveUsers(favoritePtt);
        if (userIds.isEmpty()) {
            logger.warn("Favourite PTT '{}' has no users to call", favoritePtt.getName());
            return;
        }
        DynamicCall dynamicCall = new DynamicCall();
        // The new call id is stored under the tile id before creation is requested, so the next
        // press looks for this call.
        dynamicCall.setCallId(UUID.randomUUID().toString());
        dynamicCall.setCreatorId(currentUser.getId());
        dynamicCall.setUserIdsToAdd(userIds);
        dynamicCall.setChannelName(favoritePtt.getName());
        dynamicCall.setTimeout(favoritePtt.getTimeout());
        // The new call's parent is the channel the current user is in, or 0 when the user is in
        // none.
        dynamicCall.setParentChannelId(currentUser.getChannel() != null ? currentUser.getChannel().getId() : 0);
        lastDynamicCallIds.put(favoritePtt.getId(), dynamicCall.getCallId());
        // The plugin receives a mutable copy of the immutable Map.of configs.
        dgucPlugin.createDynamicCallWithConfigs(dynamicCall, true, new LinkedHashMap<>(configs));
    }

    /** The tile's user ids, and the users of its alias ("BY_ALIAS:alias") or workgroup ("BY_WORKGROUP:name"). */
    private static List<Integer> resolveUsers(FavoritePtt favoritePtt) {
        // Works on a copy, so the tile's own list is never changed. E.g. ids [3] with
        // "BY_ALIAS:driver", where users 3, 4 and 5 have that alias and 5 is the current user,
        // give [3, 4]. Both alias forms skip the current user and ids already present.
        List<Integer> ids = new ArrayList<>(favoritePtt.getUserIdsToAdd());
        String alias = favoritePtt.getUserAlias();
        if (alias != null && alias.startsWith("BY_ALIAS:")) {
            String name = alias.substring("BY_ALIAS:".length());
            for (User user : Globals.SERVICE.getUserManager().getUsers()) {
                if (name.equals(user.getNameAlias()) && !user.isCurrent() && !ids.contains(user.getId())) {
                    ids.add(user.getId());
                }
            }
        } else if (alias != null && alias.startsWith("BY_WORKGROUP:")) {
            String name = alias.substring("BY_WORKGROUP:".length());
            WorkgroupsPlugin workgroupsPlugin = Globals.SERVICE.getPluginManager().getPlugin(WorkgroupsPlugin.class);
            User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
            // Without the workgroups plugin the loop runs over an empty list, so only the tile's
            // own ids remain.
            for (Workgroup workgroup : workgroupsPlugin != null ? workgroupsPlugin.getWorkgroups() : List.<Workgroup>of()) {
                if (name.equals(workgroup.getName())) {
                    workgroup.getUserIds().stream()
                            .filter(id -> id != currentUser.getId() && !ids.contains(id)).forEach(ids::add);
                }
            }
        }
        return ids;
    }

    private List<Channel> listenChannels(FavoritePtt favoritePtt) {
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        List<Channel> channels = new ArrayList<>();
        for (Integer id : favoritePtt.getListenChannels()) {
            // Null, zero and negative ids, and ids with no known channel, are skipped.
            Channel channel = id != null && id > 0 && channelPlugin != null ? channelPlugin.getChannel(id) : null;
            if (channel != null) {
                channels.add(channel);
            }
        }
        return channels;
    }

    private boolean isListeningAll(FavoritePtt favoritePtt) {
        List<Channel> channels = listenChannels(favoritePtt);
        // An empty list gives false, so a tile with no resolvable channels never shows active and
        // a press always asks to start listening.
        return !channels.isEmpty() && channels.stream().allMatch(Channel::isListening);
    }

    /** Listens to the tile's channels, or stops listening when it listens to all of them. */
    private void toggleListening(FavoritePtt favoritePtt) {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        if (currentUser == null) {
            return;
        }
        boolean stop = isListeningAll(favoritePtt);
        NorvivexProto.UserState.Builder userState = NorvivexProto.UserState.newBuilder()
                .setUserId(currentUser.getId())
                .setSession(currentUser.getSession());
        for (Channel channel : listenChannels(favoritePtt)) {
            // Stopping sends each id as -(id + 1): channels 4 and 7 become -5 and -8 when all are
            // listened to; otherwise 4 and 7 are sent, including any already listened to.
            userState.addListeningChannels(stop ? -(channel.getId() + 1L) : channel.getId());
        }
        // The state is sent even when no channel resolved, and then lists no channels.
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.UserState, userState);
    }

    public FavoritePttConfiguratorDialog getConfigurator() {
        return configurator;
    }

    /**
     * Opens the tile editor (a new tile when its id is 0); refused without the edit right. A saved
     * tile is stored (and uploaded when the user may), a removed one taken out.
     */
    public void edit(FavoritePtt favoritePtt) {
        if (!FavoritePttSettings.canEditFPTT()) {
            logger.warn("Favourite PTT '{}' may not be edited", favoritePtt.getName());
            return;
        }
        // Any open editor is closed first, so at most one editor stage exists.
        closeConfigurator();
        FavoritePtt page = find(pageIndex);
        try {
            // The chain is "" on the first page; for page 7 whose chain is "/3" it is "/3/7", and
            // a page without a chain gives "/7".
            configurator = new FavoritePttConfiguratorDialog(favoritePtt, tiles.size(), pageIndex, tiles.size(),
                    page != null ? Objects.requireNonNullElse(page.getChain(), "") + "/" + page.getId() : "");
        } catch (Exception e) {
            logger.error("Favourite PTT editor failed", e);
            return;
        }
        configurator.setOnSavePttConsumer(saved -> {
            if (saved.getId() == 0) {
                // An unsaved tile gets the highest id plus one, e.g. ids 2, 5 and 9 give 10, and
                // an empty list gives 1.
                saved.setId(favoritePtts.stream().mapToInt(FavoritePtt::getId).max().orElse(0) + 1);
                favoritePtts.add(saved);
            }
            // Dropping the cached handler makes the next press build a new one from the saved
            // tile.
            callHandlers.remove(saved.getId());
            settings.set(favoritePtts);
            showPage();
        });
        configurator.setRemoveButtonText(FavoritePttPlugin.getResourceByName("remove"));
        configurator.setOnRemovePttAction(removed -> {
            // FavoritePtt does not override equals, so only the same object that is in the list is
            // removed.
            favoritePtts.remove(removed);
            callHandlers.remove(removed.getId());
            settings.set(favoritePtts);
            showPage();
        });
        configurator.setOnClosePttConsumer(this::closeConfigurator);
        configuratorStage = new Stage();
        // The stage gets an owner window only when the workspace is already in a scene.
        if (view.getScene() != null) {
            configuratorStage.initOwner(view.getScene().getWindow());
        }
        Scene scene = new Scene((Parent) configurator.getWrapper());
        scene.getStylesheets().addAll(getClass().getResource("/css/root.css").toExternalForm(),
                getClass().getResource("/css/components/custom_dialogs.css").toExternalForm());
        configuratorStage.setScene(scene);
        // Runs whenever the stage hides, whether closed by the user or through closeConfigurator.
        configuratorStage.setOnHidden(e -> configurator.onClose());
        configuratorStage.show();
    }

    private void closeConfigurator() {
        if (configuratorStage != null) {
            configuratorStage.close();
            configuratorStage = null;
        }
    }

    public void openPage(int innerPageId) {
        // The current page is pushed before the switch, so Back can return to it.
        pageChain.add(pageIndex);
        pageIndex = innerPageId;
        showPage();
    }

    public void closePage() {
        // On the first page the stack is empty and Back does nothing.
        if (!pageChain.isEmpty()) {
            pageIndex = pageChain.remove(pageChain.size() - 1);
            showPage();
        }
    }
}
