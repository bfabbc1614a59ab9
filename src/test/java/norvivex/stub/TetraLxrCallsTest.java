// The TETRA and LXR calls of the dial pad and the incoming TETRA calls, run by the real application
// against the stand-in's TETRA bridge and LXR gate (stubs/).
package norvivex.stub;

import static norvivex.dc.core.AppDriver.click;
import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.vontis.vontis.NorvivexProto;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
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
import norvivex.dc.core.NorvivexDC;
import norvivex.model.User;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.model.SipBridgeSettings;
import norvivex.plugins.sip_bridge.view.SipPaneView;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TetraLxrCallsTest {
    @TempDir
    static Path home;
    private static StubServer server;
    /**
     * The SIP bridge plugin's dial pad, opened once in setup. Every tab, field and dial button is
     * looked up through it.
     */
    private static SipPaneView dial;

    @BeforeAll
    static void startStandInAndApplication() throws Exception {
        int port = StubServer.start(0);
        server = StubServer.running();
        // An unanswered incoming call is given up after 4 s.
        server.data.userByName("dispatcher1").config.put("sip_decline_timeout", "4");
        AppDriver.start("-hd", home.toString(), "-u", "dispatcher1", "-p", "dispatcher1",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        // The certificate dialog shows at an unknown moment, so setup polls until trustCertificate
        // has fired its OK button.
        waitUntil(() -> onFx(TetraLxrCallsTest::trustCertificate), 60);
        // The dial pad is opened only once the PTT component exists and the bridge's SIP side is
        // active.
        waitUntil(() -> MainWindowController.getInstance() != null
                && MainWindowController.getInstance().getPttComponent() != null && plugin().isSipActive(), 60);
        // The PTT bar's SIP toggle opens the dial pad.
        dial = onFx(() -> {
            ToggleButton toggle = MainWindowController.getInstance().getPttComponent().uiBridgeSipToggleButton;
            toggle.fire();
            click(toggle);
            return plugin().getDial();
        });
        // Setup fails if the pad is not shown within 10 s.
        waitUntil(() -> onFx(() -> AppDriver.isShown(dial)), 10);
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    @Order(1)
    void tetraTabCallsThePrefixedFormattedAddressAndTheRadioJoins() throws Exception {
        // The assertion fixes the expected form: the dialled "04711" must reach the call channel
        // as tetra_ssi "1-4711".
        StubData.Channel call = dialTetra("04711");
        assertEquals("1-4711", call.config.get("tetra_ssi"));
        // Both the radio 4711 and dispatcher1 must end up in the new call channel, compared by
        // channel id.
        waitUntil(() -> channelOf("4711") == call.id && channelOf("dispatcher1") == call.id, 10);
        waitUntil(() -> onFx(() -> callButton(".sip-call-stop") != null), 10);

        press(".sip-call-stop");
        waitUntil(() -> server.data.channel(call.id) == null && onFx(() -> callButton(null) == null), 10);
    }

    @Test
    @Order(2)
    void tetraCallToAnSsiNoRadioHasIsReleased() throws Exception {
        // No radio answers SSI 999. The call channel still appears, since dialTetra waits for it,
        // and must then be released without any press here.
        StubData.Channel call = dialTetra("999");
        waitUntil(() -> server.data.channel(call.id) == null && onFx(() -> callButton(null) == null), 10);
    }

    @Test
    @Order(3)
    void lxrCallShowsTheGateVerdictsJournalsTheSelCallsAndSendsKrsOnStop() throws Exception {
        // With this setting at "1", stopping the LXR call must send a standard KRS to the gate,
        // checked in the gate log at the end.
        NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class).putApplicationSetting(SipBridgeSettings.SIP_LXR_KRS, "1");
        onFx(() -> {
            tab("dialpad_lxr").setSelected(true);
            return null;
        });
        waitUntil(() -> onFx(() -> AppDriver.isShown(dial.lookup(".lxr-view"))), 10);
        Thread.sleep(1000);
        onFx(() -> {
            // The gate combo is the second .lxr-combo of the LXR view in lookup order, and its
            // first item is chosen as the gate.
            ComboBox<User> gates = (ComboBox<User>) dial.lookupAll(".lxr-view .lxr-combo").toArray()[1];
            gates.setValue(gates.getItems().getFirst());
            ((TextField) dial.lookup(".lxr-view .dial_number")).setText("12345");
            return null;
        });
        // The LXR call button's text is the resource with two leading spaces. dialButton matches
        // text exactly, so the spaces must be included.
        Button callButton = onFx(() -> dialButton("  " + SipBridgePlugin.getResourceByName("lxr_call")));
        Button send = onFx(() -> dialButton(SipBridgePlugin.getResourceByName("lxr_send")));
        // The call button is awaited until enabled after gate and number are set; the send button
        // is awaited the same way once the call is up.
        waitUntil(() -> !callButton.isDisabled(), 10);
        onFx(() -> { callButton.fire(); return null; });
        waitUntil(() -> !send.isDisabled(), 10);

        // The selective call to 12345 must show the gate's ACK banner. The next one, to 66666 in
        // the same call, must show the NACK banner.
        onFx(() -> { send.fire(); return null; });
        waitUntil(() -> onFx(() -> banner().equals(SipBridgePlugin.getResourceByName("lxr_sel_call_ack"))), 10);
        onFx(() -> { ((TextField) dial.lookup(".lxr-view .dial_number")).setText("66666"); send.fire(); return null; });
        waitUntil(() -> onFx(() -> banner().equals(SipBridgePlugin.getResourceByName("lxr_sel_call_nack"))), 10);
        press(".sip-call-stop");
        waitUntil(() -> onFx(() -> callButton(null) == null), 10);

        // The gate log is read only after stop, since the KRS goes out when the call ends.
        assertTrue(server.command("lxr-log").contains("lxr-gate: SEND_KRS KRS_STANDARD from dispatcher1"));
        // The journal may lag, so the test waits for both records before checking order and
        // content. The journalled number has a "1" before the dialled digits: "12345" becomes
        // "112345".
        waitUntil(() -> selCallRecords().size() == 2, 10);
        assertEquals(List.of(Map.of("112345", "ACK"), Map.of("166666", "NACK")), selCallRecords());
    }

    @Test
    @Order(4)
    void incomingTetraCallIsAcceptedIntoItsChannelWithTheCaller() throws Exception {
        StubData.Channel call = ringing();
        press(".sip-call-accept");
        waitUntil(() -> "1-s4711".equals(call.config.get("tetra_permanent_members"))
                && channelOf("4711") == call.id && channelOf("dispatcher1") == call.id, 10);
        press(".sip-call-stop");
        waitUntil(() -> server.data.channel(call.id) == null && onFx(() -> callButton(null) == null), 10);
    }

    @Test
    @Order(5)
    void incomingTetraCallAnsweredOrRejectedOnAnotherConsoleDisappearsHere() throws Exception {
        // Each pair is the config change that another console's answer makes: taking the call
        // (caller as permanent member) or rejecting it. Either must remove the ringing box here
        // without moving dispatcher1 into the call.
        for (String[] answer : new String[][]{{"tetra_permanent_members", "1-s4711"}, {"tetra_action", "reject"}}) {
            StubData.Channel call = ringing();
            // The other console's answer, as the server passes it on.
            server.changeChannel(NorvivexProto.ChannelState.newBuilder().setChannelId(call.id)
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey(answer[0]).setValue(answer[1]))
                    .build());
            waitUntil(() -> onFx(() -> callButton(null) == null), 10);
            assertNotEquals(call.id, channelOf("dispatcher1"));
            if (server.data.channel(call.id) != null && answer[1].equals("1-s4711")) {
                server.removeChannel(call.id);
            }
        }
    }

    @Test
    @Order(7)
    void incomingTetraCallToAnotherIssiDoesNotRingHere() throws Exception {
        assertTrue(server.command("tetra 1002").contains("to ISSI 1002"));
        Thread.sleep(1000);
        assertNull(onFx(() -> callButton(null)));
        server.removeChannel(server.data.channels.getLast().id);
    }

    @Test
    @Order(6)
    void incomingTetraCallRejectedOrNotAnsweredIsReleased() throws Exception {
        // Rejecting must release the call and leave tetra_action "reject" in the channel's config.
        StubData.Channel rejected = ringing();
        press(".sip-call-reject");
        waitUntil(() -> server.data.channel(rejected.id) == null && onFx(() -> callButton(null) == null), 10);
        assertEquals("reject", rejected.config.get("tetra_action"));

        // Left unanswered, the call is given up after the 4 s sip_decline_timeout set in setup. It
        // must end with the same "reject" action as a press.
        StubData.Channel missed = ringing();
        waitUntil(() -> server.data.channel(missed.id) == null && onFx(() -> callButton(null) == null), 15);
        assertEquals("reject", missed.config.get("tetra_action"));
    }

    private static SipBridgePlugin plugin() {
        return Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class);
    }

    /** Calls the address from the TETRA tab and returns the call channel the console created. */
    private static StubData.Channel dialTetra(String address) throws Exception {
        // The channel count before dialling: a larger count means the console created the call,
        // taken as the last channel.
        int before = server.data.channels.size();
        onFx(() -> {
            tab("dialpad_tetra").setSelected(true);
            ((TextField) dial.lookup(".tetra-view .dial_number")).setText(address);
            return null;
        });
        Button callButton = onFx(() -> dialButton(null));
        waitUntil(() -> !callButton.isDisabled(), 10);
        onFx(() -> { callButton.fire(); return null; });
        waitUntil(() -> server.data.channels.size() > before, 10);
        StubData.Channel call = server.data.channels.getLast();
        // Every dialled TETRA call channel must sit under parent channel 20.
        assertEquals(20, call.parent);
        return call;
    }

    /** Places a call to the dispatchers' ISSI and waits until it rings here. */
    private static StubData.Channel ringing() throws Exception {
        assertTrue(server.command("tetra 1001").startsWith("incoming TETRA call from 1-s4711 to ISSI 1001"));
        StubData.Channel call = server.data.channels.getLast();
        // Ringing is detected as a visible accept button in some call box.
        waitUntil(() -> onFx(() -> callButton(".sip-call-accept") != null), 10);
        return call;
    }

    /** Presses the shown call box button of that style. */
    private static void press(String style) throws Exception {
        onFx(() -> {
            // Throws a NullPointerException when no shown button of that style exists, because
            // callButton then returns null.
            callButton(style).fire();
            return null;
        });
    }

    private static int channelOf(String user) {
        return server.data.userByName(user).channelId;
    }

    private static ToggleButton tab(String key) {
        // Matches the toggle by its label from the plugin's resources and throws if no tab carries
        // it.
        return (ToggleButton) dial.lookupAll(".toggle-button").stream()
                .filter(n -> SipBridgePlugin.getResourceByName(key).equals(((ToggleButton) n).getText()))
                .findFirst().orElseThrow();
    }

    /** The dial's button with that text (null: the call button without text). */
    private static Button dialButton(String text) {
        // With null, picks the call button whose text is missing or empty, which is the TETRA one.
        // Otherwise it needs an exact text match, and it throws if nothing matches.
        return (Button) dial.lookupAll(".sip_call_button").stream()
                .filter(n -> text == null ? ((Button) n).getText() == null || ((Button) n).getText().isEmpty()
                        : text.equals(((Button) n).getText()))
                .findFirst().orElseThrow();
    }

    /** The shown button of that style in the PTT bar's call boxes (null: any call box), or null. */
    private static Button callButton(String style) {
        // Only call boxes found under the PTT component are searched. With a style given, a box
        // whose button is missing or hidden is skipped.
        for (Node box : MainWindowController.getInstance().getPttComponent().lookupAll(".sip-call-control-box")) {
            if (style == null) {
                // With no style, the first box found yields a fresh placeholder Button. A non-null
                // result therefore only says that some call box exists, and the tests compare it
                // with null.
                return new Button();
            }
            Button button = (Button) box.lookup(style);
            if (button != null && button.isVisible()) {
                return button;
            }
        }
        return null;
    }

    private static String banner() {
        Label banner = (Label) dial.lookup(".lxr_banner");
        // A hidden banner counts as empty, so stale text left in a hidden label never matches.
        return banner.isVisible() ? banner.getText() : "";
    }

    /** Number and gate verdict of the LXR_SEL_CALL journal records, in order. */
    private static List<Map<String, String>> selCallRecords() {
        List<Map<String, String>> records = new ArrayList<>();
        // Each journal body is a JSON record. Its "data" field is itself a JSON string, parsed a
        // second time to reach client.pstn and client.status.
        for (String body : server.journal) {
            JsonObject record = JsonParser.parseString(body).getAsJsonObject();
            if ("LXR_SEL_CALL".equals(record.get("type").getAsString())) {
                JsonObject client = JsonParser.parseString(record.get("data").getAsString())
                        .getAsJsonObject().getAsJsonObject("client");
                records.add(Map.of(client.get("pstn").getAsString(), client.get("status").getAsString()));
            }
        }
        return records;
    }

    private static boolean trustCertificate() {
        // The window list is copied because firing OK can close the dialog and change the live
        // list during the loop.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                pane.getButtonTypes().stream().filter(type -> type.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                        .map(type -> (Button) pane.lookupButton(type)).findFirst().orElseThrow().fire();
                // True ends the setup's waitUntil; false keeps it polling until a dialog shows.
                return true;
            }
        }
        return false;
    }
}
