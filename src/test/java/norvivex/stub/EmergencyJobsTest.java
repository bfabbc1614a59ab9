// The emergency (SOS) of the PTT bar's emergency button, run by the real application against the
// stand-in server (stubs/), with a second console in the same channel.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.isShown;
import static norvivex.dc.core.AppDriver.lookupInWindows;
import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Window;

import de.vontis.vontis.NorvivexProto;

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
import norvivex.dc.login.PasswordCodec;
import norvivex.plugins.emergency.EmergencyPlugin;
import norvivex.service.EmergencySettings;
import norvivex.service.MessageType;
import norvivex.service.NorvivexService;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EmergencyJobsTest {
    /**
     * This is the channel both consoles meet in. The server records the emergency owner in this
     * channel's config, and the tests compare that entry with patrol's id.
     */
    private static final int DISPATCH = 1;
    @TempDir
    static Path home;
    private static StubServer server;
    /**
     * A second console without a UI, logged in as crisis-desk. It holds the floor before the
     * emergency starts and later accepts the emergency through a ChannelState message.
     */
    private static NorvivexService other;
    private static StubData.User patrol;
    private static StubData.User desk;

    /**
     * The order of steps matters. The server runs before anyone connects, and patrol's config is
     * set before the application logs in. The certificate dialog must also be accepted before the
     * main window controller and PTT bar can appear.
     */
    @BeforeAll
    static void startStandInAndTwoConsoles() throws Exception {
        // Port 0 lets the server pick a free port, and the returned port is passed to both the
        // application and the second console.
        int port = StubServer.start(0);
        server = StubServer.running();
        patrol = server.data.userByName("patrol1");
        desk = server.data.userByName("crisis-desk");
        // This is set before the application logs in, so the login delivers it. Test 1 times the
        // PTT drop against this 3-second value.
        patrol.config.put("em_auto_ptt_timeout", "3");
        AppDriver.start("-hd", home.toString(), "-u", "patrol1", "-p", "patrol1",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        // trustCertificate returns false until a dialog is showing, so waitUntil keeps retrying it
        // on the FX thread until the certificate prompt appears and is accepted.
        waitUntil(() -> onFx(EmergencyJobsTest::trustCertificate), 60);
        waitUntil(() -> MainWindowController.getInstance() != null
                && MainWindowController.getInstance().getPttComponent() != null, 60);
        other = new NorvivexService();
        other.connectToServer("127.0.0.1", port, "crisis-desk", PasswordCodec.toWire("crisis-desk", null));
        // The second console must be connected before the tests move its user, because the wait
        // conditions read its current user's channel.
        waitUntil(() -> other.getServiceState() == NorvivexService.STATE_CONNECTED, 30);
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    @Order(1)
    void emergencyFromThePopupTakesTheFloorMarksTheChannelAndDropsThePttAfterItsTimeout() throws Exception {
        // patrol1 comes from Operations (2) into Dispatch; the crisis desk joins and holds the floor.
        server.moveUser(patrol, 2);
        // Passing through Operations first gives patrol1 a previous channel, which test 2 expects
        // the release to restore.
        server.moveUser(patrol, DISPATCH);
        // Test 2 expects the release to send the desk back to Root (0), the channel it came from
        // before this move.
        server.moveUser(desk, DISPATCH);
        waitUntil(() -> Globals.SERVICE.getUserManager().getCurrentUser().getChannel().getId() == DISPATCH
                && other.getUserManager().getCurrentUser().getChannel().getId() == DISPATCH, 10);
        // The desk takes the floor first, so the emergency has to take it over: the wait below
        // expects the grant to pass from the desk to patrol1.
        other.getPttManager().requestOrTogglePtt(true, false);
        waitUntil(() -> other.getPttManager().getPtt().isGranted(), 10);

        // The second console's login renews the shared REST session; the start event needs it.
        PhoneBookJobsTest.awaitSettledSession();
        popupButton(".emergency-confirm-start");

        // The server-side channel config, the REST start event and the floor change arrive
        // independently, so each one is awaited separately.
        waitUntil(() -> String.valueOf(patrol.id).equals(server.data.channel(DISPATCH).config.get("emergency")), 10);
        waitUntil(() -> server.received.contains("POST /actions/emergency/start"), 10);
        waitUntil(() -> Globals.SERVICE.getPttManager().getPtt().isGranted() && !other.getPttManager().getPtt().isGranted(), 10);
        // The desk sees the owner through its own copy of the channel state, which shows the
        // change was broadcast and not only stored on the server.
        assertEquals(String.valueOf(patrol.id), other.getUserManager().getCurrentUser().getChannel().getConfig("emergency"));
        assertTrue(EmergencyPlugin.isCurrentUserEmergency());
        // em_auto_ptt_timeout 3: the emergency PTT is dropped after 3 s, the emergency goes on.
        long granted = System.currentTimeMillis();
        // The wait allows 5 s for the 3 s timeout, and the later check of more than 2000 ms rules
        // out an immediate drop. `granted` is taken after the grant was observed, so the measured
        // time is shorter than the real hold.
        waitUntil(() -> !Globals.SERVICE.getPttManager().getPtt().isGranted(), 5);
        assertTrue(System.currentTimeMillis() - granted > 2000);
        assertTrue(EmergencyPlugin.isCurrentUserEmergency());

        // The crisis desk accepts: the channel's "accepted" names it, and patrol1 is told who.
        other.getConnectionManager().sendMessage(MessageType.ChannelState, NorvivexProto.ChannelState.newBuilder()
                .setChannelId(DISPATCH).addConfig(NorvivexProto.KeyValue.newBuilder().setKey("accepted").setValue(String.valueOf(desk.id))));
        // The app shows a label that names the accepting user; it is found by its text in any
        // showing window.
        waitUntil(() -> onFx(() -> labelShown("crisis-desk")), 10);
        onFx(() -> {
            // Closes every window except the main stage, so the window lookups in test 2 only find
            // the main stage and the popup it opens.
            Window.getWindows().stream().filter(window -> window != Globals.APP.getStage()).toList().forEach(Window::hide);
            return null;
        });
    }

    @Test
    @Order(2)
    void releaseFromThePopupMovesTheUsersBackAndStopsTheLwpEvent() throws Exception {
        // This is the same popup as in test 1, but with an emergency active its reset button is
        // pressed instead.
        popupButton(".emergency-confirm-reset");

        // patrol1 goes back to Operations, the crisis desk to Root, where each came from.
        waitUntil(() -> patrol.channelId == 2 && desk.channelId == 0, 10);
        waitUntil(() -> server.received.contains("POST /actions/emergency/stop"), 10);
        assertNull(server.data.channel(DISPATCH).config.get("emergency"));
        // The server's "emergencies" command output is compared with a fixed line, so any change
        // to how the server formats its emergency records fails this check.
        assertEquals("1 70 sos stopped", server.command("emergencies").trim());
        waitUntil(() -> !EmergencyPlugin.isCurrentUserEmergency(), 10);
        // After the release, no PTT is left granted for patrol1.
        assertFalse(Globals.SERVICE.getPttManager().getPtt().isGranted());
    }

    @Test
    @Order(3)
    void withoutAllowEmOrWithTheEmergencyModeOffNoEmergencyIsRaised() throws Exception {
        // Test 2 sent patrol1 back to Operations. Moving it into Dispatch again means any
        // emergency raised here would mark Dispatch, which is what the final assertions look at.
        server.moveUser(patrol, DISPATCH);
        EmergencyPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(EmergencyPlugin.class);
        // This is a precondition: with allow_em still on, the SOS button is shown. Checking it
        // first makes the later assertFalse prove that the config change hid the button.
        assertTrue(onFx(() -> isShown(lookupInWindows(".ptt-emergency"))));
        server.putUserConfig(patrol, Map.of("allow_em", "0"));
        waitUntil(() -> "0".equals(Globals.SERVICE.getUserManager().getCurrentUser().getConfig("allow_em")), 10);
        // The PTT bar follows the current user: the SOS button goes.
        assertFalse(onFx(() -> isShown(lookupInWindows(".ptt-emergency"))));
        // The plugin is called directly, bypassing the hidden button; the final assertions show
        // that this raised nothing.
        plugin.makeEmergency();

        server.putUserConfig(patrol, Map.of("allow_em", "1"));
        EmergencySettings settings = NorvivexDC.SETTINGS.getSettings(EmergencySettings.class);
        // Emergency mode is switched off before allow_em comes back, so the two are never on
        // together while makeEmergency runs.
        settings.putApplicationSetting(EmergencySettings.SettingsKeys.EMERGENCY_MODE.getKey(), "0");
        waitUntil(() -> "1".equals(Globals.SERVICE.getUserManager().getCurrentUser().getConfig("allow_em")), 10);
        plugin.makeEmergency();
        // Nothing signals a refused emergency, so the test waits a second for any late start
        // request before checking.
        Thread.sleep(1000);
        // Restores emergency mode so the running application is not left with emergencies switched
        // off.
        settings.putApplicationSetting(EmergencySettings.SettingsKeys.EMERGENCY_MODE.getKey(), "1");

        assertNull(server.data.channel(DISPATCH).config.get("emergency"));
        // Exactly one start request arrives over the whole class, the one from test 1; neither
        // refused attempt sent another.
        assertEquals(1, server.received.stream().filter("POST /actions/emergency/start"::equals).count());
    }

    /** Opens the emergency button's popup and presses one of its buttons. */
    private static void popupButton(String selector) throws Exception {
        // fire() runs the button's action as a click would, and it is called on the FX thread.
        onFx(() -> {
            ((Button) lookupInWindows(".ptt-emergency-button")).fire();
            return null;
        });
        // The popup's buttons can exist before they are enabled, so the wait checks both
        // conditions; firing a disabled button would do nothing.
        waitUntil(() -> onFx(() -> lookupInWindows(selector) != null && !lookupInWindows(selector).isDisabled()), 10);
        onFx(() -> {
            ((Button) lookupInWindows(selector)).fire();
            return null;
        });
    }

    /** Whether a label of a showing window holds the text (FX thread). */
    private static boolean labelShown(String text) {
        // Only showing windows are searched. String.valueOf turns a null label text into "null",
        // so contains never throws.
        return Window.getWindows().stream().filter(Window::isShowing).flatMap(window -> window.getScene().getRoot()
                .lookupAll(".label").stream()).anyMatch(node -> String.valueOf(((Label) node).getText()).contains(text));
    }

    /**
     * Accepts the first showing dialog by firing its OK_DONE button and returns true; it returns
     * false when no dialog shows. It iterates over a copy of the window list because firing can
     * close the dialog, and orElseThrow fails on a dialog without such a button.
     */
    private static boolean trustCertificate() {
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                pane.getButtonTypes().stream().filter(type -> type.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                        .map(type -> (Button) pane.lookupButton(type)).findFirst().orElseThrow().fire();
                return true;
            }
        }
        return false;
    }
}
