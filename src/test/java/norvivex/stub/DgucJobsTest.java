// Dynamic group calls, the calls panel and the cross-server connections of a logged-in console,
// with the real application against the stand-in and its connector.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.click;
import static norvivex.dc.core.AppDriver.lookupInWindows;
import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import de.vontis.vontis.NorvivexProto;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norvivex.Globals;
import norvivex.dc.MainWindowController;
import norvivex.dc.core.AppDriver;
import norvivex.model.Channel;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.dguc.DGUCPlugin;
import norvivex.plugins.dguc.DynamicCall;
import norvivex.plugins.dguc.cross_server.service_connection.CSConnectionDto;

class DgucJobsTest {
    private static final int FIELD_RADIO = 40;
    private static final int TETRA_BRIDGE = 20;

    @TempDir
    static Path home;
    private static StubServer server;
    /**
     * The plugin instance taken from the console's plugin manager once the console is connected.
     */
    private static DGUCPlugin dguc;

    @BeforeAll
    static void startStandInAndApplication() throws Exception {
        int port = StubServer.start(0);
        server = StubServer.running();
        AppDriver.start("-hd", home.toString(), "-u", "dispatcher1", "-p", "dispatcher1",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        // pressOk confirms the trust dialog; the loop ends as soon as any dialog has been found.
        waitUntil(() -> onFx(() -> pressOk()), 60);
        waitUntil(() -> Globals.SERVICE.isConnected() && onFx(() -> MainWindowController.getInstance() != null), 60);
        dguc = Globals.SERVICE.getPluginManager().getPlugin(DGUCPlugin.class);
        // The tests rely on the cross-server connections already being listed, so this waits until
        // the list is non-empty.
        waitUntil(() -> dguc.isEnabled() && dguc.getCrossServerConnections() != null
                && !dguc.getCrossServerConnections().isEmpty(), 30);
        // Shows the DGUC tab, so its tree and the My calls list are in a window where
        // lookupInWindows can find them.
        onFx(() -> {
            MainWindowController.getInstance().showPluginTab(true, dguc);
            return null;
        });
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    void dynamicCallsFromThePttBarAndTheDgucViewAreListedParkedAndDropped() throws Exception {
        // The PTT bar's group call: the picked field radio and the caller go into a new call.
        onFx(() -> {
            // The field radio is added to the PTT bar's user list, then the bar's localised group
            // call button is fired.
            var list = MainWindowController.getInstance().getPttComponent().uiPttUserList;
            list.getUserList().add(Globals.SERVICE.getUserManager().getUser(FIELD_RADIO));
            button(list, Globals.getLocalisedString("ptt_group_call")).fire();
            return null;
        });
        // Done once the field radio is in a temporary channel and user 1, the caller, has been
        // moved into that same channel.
        waitUntil(() -> callWith(FIELD_RADIO) != null && server.data.userById(1).channelId == callWith(FIELD_RADIO).id, 10);
        StubData.Channel barCall = callWith(FIELD_RADIO);
        // The call's stored config names user 1 as its creator.
        assertTrue(barCall.config.get("dynamic_call_config").contains("\"creatorId\":1"));

        // The DGUC view: the users of the picked TETRA channel are called.
        onFx(() -> {
            // Ticks only the row whose channel has id 20 and unticks every other row that is
            // currently expanded.
            TreeView<Channel> tree = (TreeView<Channel>) lookupInWindows("#dgucChannelTree");
            for (int row = 0; row < tree.getExpandedItemCount(); row++) {
                TreeItem<Channel> item = tree.getTreeItem(row);
                ((CheckBoxTreeItem<Channel>) item).setSelected(item.getValue().getId() == 20);
            }
            ((Button) lookupInWindows("#dgucCreateCall")).fire();
            return null;
        });
        // Users 20 and 22 must end up in the same temporary channel.
        waitUntil(() -> callWith(TETRA_BRIDGE) != null && callWith(22) == callWith(TETRA_BRIDGE), 10);
        StubData.Channel viewCall = callWith(TETRA_BRIDGE);

        // My calls lists both with their creator and running time.
        waitUntil(() -> onFx(() -> myCalls().getItems().stream().map(Channel::getId).collect(Collectors.toSet())
                .equals(Set.of(barCall.id, viewCall.id)) && labels(myCalls()).stream()
                .filter(text -> text.contains(" / dispatcher1 / ")).count() == 2
                && labels(myCalls()).stream().anyMatch(text -> text.matches("00:0\\d"))), 10);

        // Select all, park: both muted; park again: both back.
        onFx(() -> {
            // The buttons become usable after show-controls. select-all marks every call as
            // selected, so park and drop act on all of them.
            control("show-controls").fire();
            control("select-all-calls").fire();
            control("parking-calls").fire();
            return null;
        });
        // Parking mutes the selected calls; the second press below unmutes them.
        assertTrue(onFx(() -> myCalls().getItems().stream().allMatch(c -> c.isTempSelected() && c.isMuted())));
        onFx(() -> {
            control("parking-calls").fire();
            return null;
        });
        assertTrue(onFx(() -> myCalls().getItems().stream().noneMatch(Channel::isMuted)));

        // Drop: the calls end on the server, their users are out.
        onFx(() -> {
            control("drop-calls").fire();
            return null;
        });
        waitUntil(() -> server.data.channels.stream().noneMatch(c -> c.temporary)
                && onFx(() -> myCalls().getItems().isEmpty()), 10);
        // The field radio is back in a permanent channel.
        assertFalse(server.data.channel(server.data.userById(FIELD_RADIO).channelId).temporary);
    }

    @Test
    void crossServerConnectionsAreListedCreatedEditedRefreshedRemovedAndCallsMerged() throws Exception {
        // The live list the view shows. The later lookups read it again after each change, because
        // the refresh replaces its entries.
        List<CSConnectionDto> shown = dguc.getCrossServerConnections();
        assertEquals("Regional link", shown.get(0).getName());
        // Channel 60 carries the connection's name on the console.
        assertEquals("Regional link", onFx(() -> channel(60).getCrossServerConnectionName()));

        // New: the dialog's name and channel make a connection on the local trunk.
        Platform.runLater(() -> dguc.getCrossServerConnectionController().actionNew(null, null));
        editDialog("Ops link", "Operations");
        waitUntil(() -> server.command("connections").contains("Ops link (priority 0): 60/2")
                && onFx(() -> "Ops link".equals(channel(2).getCrossServerConnectionName())), 10);
        // Kept to select it for editing and to watch renames arrive on this same object.
        CSConnectionDto ops = onFx(() -> shown.stream().filter(c -> "Ops link".equals(c.getName())).findFirst().orElseThrow());

        // Edit: renamed, the channel follows.
        Platform.runLater(() -> {
            dguc.getCrossServerConnectionController().selectConnection(ops);
            dguc.getCrossServerConnectionController().actionEdit(null, null);
        });
        // A null channel name matches no row, so no further channel is selected.
        editDialog("Ops link 2", null);
        waitUntil(() -> server.command("connections").contains("Ops link 2 (priority 0): 60/2")
                && onFx(() -> "Ops link 2".equals(ops.getName())), 10);

        // Live: renamed on the far side, the row follows the pushed conn_update.
        server.command("conn-rename " + ops.getId() + " Far ops");
        waitUntil(() -> onFx(() -> "Far ops".equals(ops.getName())), 10);

        // Manual refresh: one dropped on the far side without an event is gone after it.
        server.command("conn-drop 60");
        // The refresh rebuilds the list from the connector, so the connection dropped without an
        // event disappears.
        onFx(() -> {
            dguc.getCrossServerConnectionController().actionRefresh(null);
            return null;
        });
        waitUntil(() -> onFx(() -> shown.stream().noneMatch(c -> c.getId() == 60)), 10);

        // Remove, confirmed (the refresh brought new instances).
        Platform.runLater(() -> {
            dguc.getCrossServerConnectionController().selectConnection(shown.get(0));
            dguc.getCrossServerConnectionController().actionRemove(null);
        });
        // Confirms the removal question.
        waitUntil(() -> onFx(() -> pressOk()), 10);
        waitUntil(() -> server.command("connections").equals("no connections") && onFx(shown::isEmpty), 10);
        assertNull(server.data.channel(2).config.get("crch"));

        // Merge two calls from the calls panel, then un-merge by the marker.
        for (int user : new int[]{FIELD_RADIO, TETRA_BRIDGE}) {
            // One call per user, created through the plugin rather than the UI; each loop waits
            // until its call channel exists.
            DynamicCall call = new DynamicCall();
            call.setUserIdsToAdd(List.of(user));
            onFx(() -> {
                dguc.createDynamicCall(call, false);
                return null;
            });
            waitUntil(() -> callWith(user) != null, 10);
        }
        onFx(() -> {
            control("show-controls").fire();
            control("select-all-calls").fire();
            control("merge-calls").fire();
            return null;
        });
        // Merging creates a united call connection that links both call channels.
        waitUntil(() -> server.command("connections").matches("\\d+ united call \\d+ \\(priority 0\\): 60/\\d+ 60/\\d+"), 10);
        // A single visible marker shows the merged pair; clicking it is what un-merges them.
        waitUntil(() -> onFx(() -> myCalls().lookupAll(".merge-marker").stream().filter(AppDriver::isShown).count() == 1
                && shown.stream().anyMatch(c -> c.getName().startsWith("united call"))), 10);
        onFx(() -> {
            click(myCalls().lookupAll(".merge-marker").stream().filter(AppDriver::isShown).findFirst().orElseThrow());
            return null;
        });
        // After un-merging, no connection is left and no call carries a connection name.
        waitUntil(() -> server.command("connections").equals("no connections")
                && onFx(() -> myCalls().getItems().stream().allMatch(c -> c.getCrossServerConnectionName() == null)), 10);
        onFx(() -> {
            control("drop-calls").fire();
            return null;
        });
        waitUntil(() -> server.data.channels.stream().noneMatch(c -> c.temporary), 10);
    }

    @Test
    void onlyOwnCallsPullUsersInAndConnectorRefusalsReachTheCaller() throws Exception {
        // A call another console made is tracked but pulls nobody in; ending it moves its users out.
        server.changeChannel(NorvivexProto.ChannelState.newBuilder().setTemporary(true).setParent(0)
                .setName("foreign").addConfig(NorvivexProto.KeyValue.newBuilder().setKey("dynamic_call_config")
                        .setValue("{\"callId\":\"far-1\",\"creatorId\":2,\"userIdsToAdd\":[1,40]}")).build());
        // The plugin tracks the foreign call by its callId even though another console created it.
        waitUntil(() -> dguc.getDynamicCall("far-1") != null, 10);
        // A half-second pause, so a wrong pull-in would have happened before the check that nobody
        // moved.
        Thread.sleep(500);
        assertTrue(callWith(1) == null && callWith(FIELD_RADIO) == null);
        server.moveUser(server.data.userById(FIELD_RADIO), server.data.channels.stream().filter(c -> c.temporary).findFirst().orElseThrow().id);
        waitUntil(() -> onFx(() -> Globals.SERVICE.getUserManager().getUser(FIELD_RADIO).getChannel().isTemporary()), 10);
        onFx(() -> {
            // Ending the call with its creator's id moves its users back out.
            dguc.removeDynamicCall("far-1", 2);
            return null;
        });
        // The field radio must be back in channel 2, and no temporary channel may be left.
        waitUntil(() -> server.data.channels.stream().noneMatch(c -> c.temporary) && server.data.userById(FIELD_RADIO).channelId == 2, 10);

        // The connector's refusals come back as the failure message.
        var service = dguc.getCrossChannelConnectionService();
        CompletableFuture<String> added = new CompletableFuture<>();
        CSConnectionDto nameless = new CSConnectionDto();
        nameless.setPoints(new ArrayList<>());
        // A connection with no name and no points is refused, and the failure handler gets the
        // message.
        service.csAdd(nameless, dto -> added.complete("added"), added::complete);
        assertEquals("Error to create (400), the communication null", added.get(10, TimeUnit.SECONDS));
        CompletableFuture<String> deleted = new CompletableFuture<>();
        // Deleting an id the connector does not have fails with 404, and the id appears in the
        // message.
        service.csDelete(999, () -> deleted.complete("deleted"), deleted::complete);
        assertEquals("Error to delete (404), the communication 999", deleted.get(10, TimeUnit.SECONDS));
        // Two lists asked at once share one fetch; both are answered.
        CountDownLatch lists = new CountDownLatch(2);
        // Both requests go out before either is answered, and each callback must still run once.
        service.csGetAll((code, list) -> lists.countDown(), failure -> { });
        service.csGetAll((code, list) -> lists.countDown(), failure -> { });
        assertTrue(lists.await(10, TimeUnit.SECONDS));
    }

    /** Fills the edit dialog once it shows (a null name is kept), picks the channel and confirms it. */
    private static void editDialog(String name, String channelName) throws Exception {
        // Waits until the dialog's name field shows, because the action that opens it was only
        // queued with Platform.runLater.
        waitUntil(() -> onFx(() -> lookupInWindows("#csName") != null), 10);
        onFx(() -> {
            ((TextField) lookupInWindows("#csName")).setText(name);
            // Every channel with that name is selected; nothing is selected when no channel
            // matches.
            ListView<Channel> channels = (ListView<Channel>) lookupInWindows("#csChannels");
            channels.getItems().stream().filter(c -> c.getName().equals(channelName)).forEach(channels.getSelectionModel()::select);
            // The dialog pane is found as the root of the name field's scene, and its OK button is
            // fired.
            DialogPane pane = (DialogPane) lookupInWindows("#csName").getScene().getRoot();
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }

    /** The temporary channel the user is in on the stand-in, or null. */
    private static StubData.Channel callWith(int userId) {
        // Returns null when the user's channel is unknown or is a permanent one.
        StubData.Channel channel = server.data.channel(server.data.userById(userId).channelId);
        return channel != null && channel.temporary ? channel : null;
    }

    private static Channel channel(int id) {
        return Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class).getChannel(id);
    }

    private static ListView<Channel> myCalls() {
        return (ListView<Channel>) lookupInWindows("#uiMyTempChannelList");
    }

    /** The calls panel's control of the My calls list with that style class. */
    private static Button control(String styleClass) {
        // Buttons inside a parent that is not visible are skipped, and the first remaining match
        // is used.
        return (Button) myCalls().getParent().lookupAll("." + styleClass).stream()
                .filter(node -> node.getParent().isVisible()).findFirst().orElseThrow();
    }

    private static List<String> labels(Parent parent) {
        // Null label texts are dropped, so callers can match on the strings.
        return parent.lookupAll(".label").stream().map(node -> ((Label) node).getText()).filter(t -> t != null).toList();
    }

    private static Button button(Parent parent, String text) {
        // Matches the button text exactly and fails with orElseThrow when no button has it.
        return (Button) parent.lookupAll(".button").stream().filter(node -> text.equals(((Button) node).getText()))
                .findFirst().orElseThrow();
    }

    /** Presses OK (or Yes) in the first showing dialog (the trust question, a confirmation); false if none shows. */
    private static boolean pressOk() {
        // Returns true as soon as any dialog shows, even one without an OK or Yes button.
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                pane.getButtonTypes().stream().filter(type -> type.getButtonData() == ButtonBar.ButtonData.OK_DONE
                        || type.getButtonData() == ButtonBar.ButtonData.YES)
                        .findFirst().ifPresent(type -> ((Button) pane.lookupButton(type)).fire());
                return true;
            }
        }
        return false;
    }
}
