// The SIP call jobs of the console (dial pad, outgoing and incoming calls), run by the real
// application against the stand-in for the dispatcher server and its SIP gateway started here.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.isShown;
import static norvivex.dc.core.AppDriver.lookupInWindows;
import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import de.vontis.vontis.NorvivexProto;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import norvivex.Globals;
import norvivex.dc.MainWindowController;
import norvivex.dc.core.AppDriver;
import norvivex.dc.login.PasswordCodec;
import norvivex.dc.ptt.PttComponent;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.service.MessageType;
import norvivex.service.NorvivexConnection;
import norvivex.stub.audio.StubMixerProvider;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SipCallsTest {
    private static final String MY_NUMBER = "5001";

    /**
     * Passed to the application as its home directory (-hd), so nothing stored by an earlier run
     * is read.
     */
    @TempDir
    static Path home;
    private static StubData.User me;
    private static StubData.User gateway;
    private static int port;

    @BeforeAll
    static void startStandInAndApplication() throws Exception {
        port = StubServer.start(0);
        me = StubServer.running().data.userByName("dispatcher1");
        gateway = StubServer.running().data.userByName("sip-gateway");
        // Unanswered calls give up after 3 s (the console reads it at login).
        me.config.put("sip_decline_timeout", "3");
        // The decline timeout must be in me.config before this call, because the login happens
        // inside the started application.
        AppDriver.start("-hd", home.toString(), "-u", "dispatcher1", "-p", "dispatcher1",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        // Repeatedly looks on the FX thread for an open dialog and confirms it; the wait ends only
        // once one was found and its OK button fired.
        waitUntil(() -> onFx(SipCallsTest::trustCertificate), 60);
        waitUntil(() -> Globals.SERVICE.isConnected() && me.link != null && onFx(() -> MainWindowController.getInstance() != null), 60);
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    @Order(1)
    void sipToggleOpensTheDialPadAndADialledNumberIsCalledTalkedToAndHungUp() throws Exception {
        PttComponent bar = MainWindowController.getInstance().getPttComponent();
        // The toggle can appear some time after login, so the test waits before firing it.
        waitUntil(() -> onFx(() -> bar.uiBridgeSipToggleButton.isVisible()), 20);
        onFx(() -> {
            bar.uiBridgeSipToggleButton.fire();
            return null;
        });
        assertTrue(onFx(() -> bar.uiBridgeSipToggleButton.isVisible() && isShown(dial())));
        // At the default size the pad's call button and toggles, the PTT bar and SOS stay in the window, so with the user list panel.
        assertEquals(List.of(1255.0, 760.0), onFx(() -> List.of(bar.getScene().getWidth(), bar.getScene().getHeight())));
        // Polled because layout may still settle after the pad appears; inWindow fails while any
        // node is hidden or reaches past the scene's right or bottom edge.
        waitUntil(() -> onFx(() -> inWindow(callButton(), bar.uiBridgeSipToggleButton, bar.uiPttButton, bar.pttEmergency)), 5);
        // The BC toggle hides the dial pad and shows the user list, which must then fit as well.
        onFx(() -> { bar.uiBCToggleButton.fire(); return null; });
        // The pad must be gone while the user list and its buttons fit in the window.
        waitUntil(() -> onFx(() -> !isShown(dial()) && inWindow(bar.uiPttUserList, bar.uiBCToggleButton, bar.uiPttButton, bar.pttEmergency)), 5);
        // Both fires happen in one FX call: the first switches BC back, the second brings the dial
        // pad back for the dialling below.
        onFx(() -> { bar.uiBCToggleButton.fire(); bar.uiBridgeSipToggleButton.fire(); return null; });

        dialAndCall("030777");
        // Found by the dialled number in the channel's sip_phones config.
        StubData.Channel call = awaitCallChannel("030777");
        // Established means the gateway reports that state and both the console user and the
        // gateway sit in the new call channel.
        waitUntil(() -> "established".equals(gateway.config.get("sip_state")) && me.channelId == call.id
                && gateway.channelId == call.id, 20);
        // The call control box is only counted once shown, with its stop button visible.
        waitUntil(() -> onFx(() -> callBox() != null && isShown(callBox().lookup(".sip-call-stop"))), 20);

        // Pressing PTT during the call must be granted; it is released again at once so the call
        // can be ended cleanly.
        Globals.SERVICE.getPttManager().requestOrTogglePtt(true, false);
        waitUntil(() -> Globals.SERVICE.getPttManager().getPtt().isGranted(), 20);
        Globals.SERVICE.getPttManager().requestOrTogglePtt(false, false);

        // The call button again on the active number hangs up.
        onFx(() -> {
            callButton().fire();
            return null;
        });
        waitUntil(() -> StubServer.running().data.channel(call.id) == null && gateway.channelId == 10 && me.channelId == 0, 20);
        // The control box must disappear too, not just the server-side channel.
        waitUntil(() -> onFx(() -> callBox() == null), 20);
    }

    @Test
    @Order(2)
    void aBusyNumberStopsAtOnceAndASilentOneAfterTheDeclineTimeout() throws Exception {
        // The test expects the gateway to receive status "486" for this number.
        dialAndCall("030486");
        StubData.Channel busy = awaitCallChannel("030486");
        // The limit of 2 is well under the 3 s decline timeout, so this proves the busy answer
        // ends the call, not the timeout.
        waitUntil(() -> StubServer.running().data.channel(busy.id) == null, 2);
        assertEquals("486", gateway.config.get("sip_status_received"));

        // This number gets no answer, so only the decline timeout can end it.
        dialAndCall("030000");
        StubData.Channel silent = awaitCallChannel("030000");
        // The gateway must report progress first, so the wait below is measured from a ringing
        // call.
        waitUntil(() -> "progress".equals(gateway.config.get("sip_state")), 5);
        Thread.sleep(1500);
        // About 1.5 s into ringing, half of the 3 s decline timeout set in setup, the channel must
        // still exist.
        assertNotNull(StubServer.running().data.channel(silent.id));
        // It then has to end by itself, with the console user back in channel 0.
        waitUntil(() -> StubServer.running().data.channel(silent.id) == null && me.channelId == 0, 10);
    }

    @Test
    @Order(3)
    void anIncomingCallRingsAndIsAcceptedRejectedOrMissed() throws Exception {
        // The stub audio mixer writes played sound into this file, so its growth shows that a ring
        // tone was played.
        File speakers = StubMixerProvider.directory().resolve("speakers.wav").toFile();
        // Size taken before the call is started, so any growth belongs to this call.
        long played = speakers.length();
        StubServer.running().command("sip " + MY_NUMBER + " 0301112222");
        // Ringing means a shown control box with an accept button plus a tray notification.
        waitUntil(() -> onFx(() -> callBox() != null && isShown(callBox().lookup(".sip-call-accept"))
                && lookupInWindows(".tray-notification") != null), 10);
        waitUntil(() -> speakers.length() > played, 10);

        // The call button on the ringing number answers it; the box hangs up.
        onFx(() -> {
            ((TextField) dial().lookup(".dial-view-sip .dial_number")).setText("0301112222");
            callButton().fire();
            return null;
        });
        // For incoming calls sip_phones holds the caller's number.
        StubData.Channel call = awaitCallChannel("0301112222");
        // Accepting puts the console user into the call channel and the gateway into the
        // established state.
        waitUntil(() -> "established".equals(gateway.config.get("sip_state")) && me.channelId == call.id, 10);
        onFx(() -> {
            ((Button) callBox().lookup(".sip-call-stop")).fire();
            return null;
        });
        waitUntil(() -> StubServer.running().data.channel(call.id) == null && me.channelId == 0, 10);

        StubServer.running().command("sip " + MY_NUMBER + " 0303334444");
        // The same box offers a reject button while the call rings.
        waitUntil(() -> onFx(() -> callBox() != null && isShown(callBox().lookup(".sip-call-reject"))), 10);
        onFx(() -> {
            ((Button) callBox().lookup(".sip-call-reject")).fire();
            return null;
        });
        // Rejecting is expected to send the gateway "486 Busy here", and the call channel must go.
        waitUntil(() -> "486 Busy here".equals(gateway.config.get("sip_status_received")) && awaitGone("0303334444"), 10);

        StubServer.running().command("sip " + MY_NUMBER + " 0305556666");
        // This third call is left alone, so it counts as missed.
        waitUntil(() -> onFx(() -> callBox() != null), 10);
        // Nobody answers, so the 3 s timeout from setup ends the call; the limit of 15 leaves room
        // for it.
        waitUntil(() -> awaitGone("0305556666") && onFx(() -> callBox() == null), 15);
        // The history entries are compared by their toString text, which holds the number.
        List<String> recent = onFx(() -> ((ListView<?>) dial().lookup(".sip-history-list")).getItems().stream()
                .map(Object::toString).toList());
        // Newest first; the calls that never became active are listed.
        assertTrue(recent.size() >= 2 && recent.get(0).contains("0305556666") && recent.get(1).contains("0303334444"),
                recent.toString());
        // The missed and rejected calls never moved the console user out of channel 0.
        assertEquals(0, me.channelId);
    }

    @Test
    @Order(4)
    void aCallStartedOutsideTheDialPadOpensIt() throws Exception {
        PttComponent bar = MainWindowController.getInstance().getPttComponent();
        onFx(() -> {
            // The toggle is cleared first so the test can see that the call itself selects it
            // again.
            bar.uiBridgeSipToggleButton.setSelected(false);
            // Called inside the FX block because it updates the UI.
            Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class).makeSipCall("030000", null);
            return null;
        });
        // 030000 is the unanswered number from test 2, so this call also ends by the decline
        // timeout, which the last wait relies on.
        StubData.Channel call = awaitCallChannel("030000");
        // Checked directly after the channel appears, so the pad must already be open by then.
        assertTrue(onFx(() -> bar.uiBridgeSipToggleButton.isSelected() && isShown(dial())));
        waitUntil(() -> StubServer.running().data.channel(call.id) == null && me.channelId == 0, 10);
    }

    @Test
    @Order(5)
    void anIncomingCallTakenOnAnotherConsoleLeavesThisOneWithoutEndingIt() throws Exception {
        // A bare second connection that ignores every frame; it only needs to log in as another
        // console and send messages.
        NorvivexConnection other = new NorvivexConnection();
        other.open("127.0.0.1", port, new NorvivexConnection.Listener() {
            @Override
            public void onFrame(norvivex.service.MessageFraming.Frame frame) {
            }

            @Override
            public void onClosed(Exception cause) {
            }
        });
        // The password is sent in the same wire form the console uses.
        other.send(MessageType.Authenticate, NorvivexProto.Authenticate.newBuilder()
                .setUsername("dispatcher2").setPassword(PasswordCodec.toWire("dispatcher2", null)).build().toByteArray());
        waitUntil(() -> StubServer.running().data.userByName("dispatcher2").link != null, 20);
        StubServer.running().command("sip " + MY_NUMBER + " 0307778888");
        waitUntil(() -> onFx(() -> callBox() != null), 10);
        // The channel must exist before dispatcher2 can join it.
        StubData.Channel call = awaitCallChannel("0307778888");

        // dispatcher2 answers on its console: it joins the call channel and answers the line.
        other.send(MessageType.UserState, NorvivexProto.UserState.newBuilder().setUserId(2).setChannelId(call.id)
                .build().toByteArray());
        // A sip_action notification addressed to the gateway user, asking it to answer the line.
        other.send(MessageType.Notification, NorvivexProto.Notification.newBuilder().addUserId(gateway.id)
                .setType("sip_action").addConfig(NorvivexProto.KeyValue.newBuilder().setKey("sip_action").setValue("sip_answer"))
                .build().toByteArray());
        // Once the call is answered elsewhere, this console's control box has to go away.
        waitUntil(() -> onFx(() -> callBox() == null), 5);
        // Past this console's missing-call time (3 s) the call is still up.
        Thread.sleep(4000);
        // This console must not have declined the call once its own 3 s timeout ran out.
        assertEquals("established", gateway.config.get("sip_state"));
        assertNotNull(StubServer.running().data.channel(call.id));
        // Closed at the end of the test, so dispatcher2 stays logged in during the checks above.
        other.close();
    }

    /** Whether the nodes are shown and inside the main window (FX thread). */
    private static boolean inWindow(Node... nodes) {
        // An empty argument list gives true.
        for (Node node : nodes) {
            // Scene coordinates are needed because the limits are the scene's width and height.
            Bounds bounds = node.localToScene(node.getBoundsInLocal());
            // Only the right and bottom edges are compared with the scene size.
            if (!isShown(node) || bounds.getMaxY() > node.getScene().getHeight() || bounds.getMaxX() > node.getScene().getWidth()) {
                return false;
            }
        }
        return true;
    }

    private static Node dial() {
        // The dial pad node belongs to the SIP bridge plugin; callers run it on the FX thread.
        return Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class).getDial();
    }

    private static Button callButton() {
        // Finds the first node with that style class in the pad's subtree.
        return (Button) dial().lookup(".sip_call_button");
    }

    /** The control box of the running SIP call as shown in the main window, or null. */
    private static Node callBox() {
        // Looked up in the main stage's scene, so a box in another window does not count.
        Node box = Globals.APP.getStage().getScene().lookup(".sip-call-control-box");
        // A box that is still in the scene but hidden also counts as none, so the waits for null
        // also pass when it is only hidden.
        return box != null && isShown(box) ? box : null;
    }

    private static void dialAndCall(String number) throws Exception {
        onFx(() -> {
            ((TextField) dial().lookup(".dial-view-sip .dial_number")).setText(number);
            return null;
        });
        // The call button is not fired until it is enabled, polled on the FX thread after the
        // number is set.
        waitUntil(() -> onFx(() -> !callButton().isDisabled()), 10);
        // Fired in a second FX call, after the wait has seen the button enabled.
        onFx(() -> {
            callButton().fire();
            return null;
        });
    }

    private static StubData.Channel awaitCallChannel(String number) throws Exception {
        // Looks again after the wait so the caller gets the channel object itself; the first
        // channel with a matching sip_phones wins.
        waitUntil(() -> findCallChannel(number) != null, 10);
        return findCallChannel(number);
    }

    private static StubData.Channel findCallChannel(String number) {
        for (StubData.Channel channel : List.copyOf(StubServer.running().data.channels)) {
            // For both directions sip_phones carries the remote number: dialled for outgoing
            // calls, the caller for incoming ones.
            if (number.equals(channel.config.get("sip_phones"))) {
                return channel;
            }
        }
        return null;
    }

    private static boolean awaitGone(String number) {
        // Despite the name this only checks once; the waits at its call sites repeat it.
        return findCallChannel(number) == null;
    }

    private static boolean trustCertificate() {
        // Loops over a copy of the window list, because pressing a button can close a window while
        // the loop runs.
        for (Window window : List.copyOf(Window.getWindows())) {
            // Only the first showing window whose root is a DialogPane is handled.
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                // orElseThrow throws when that dialog has no OK_DONE button.
                pane.getButtonTypes().stream()
                        .filter(type -> type.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                        .map(type -> (Button) pane.lookupButton(type))
                        .findFirst().orElseThrow().fire();
                // true ends the wait in setup; false keeps it polling.
                return true;
            }
        }
        return false;
    }
}
