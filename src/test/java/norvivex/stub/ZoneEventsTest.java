// Zone events run by the real application of the zone's manager against the stand-in server
// (stubs/): a field user entering or leaving a managed zone, timed zone events and allow/block channel.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.ArrayList;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norvivex.Globals;
import norvivex.dc.MainWindowController;
import norvivex.dc.core.AppDriver;

class ZoneEventsTest {
    @TempDir
    static Path home;
    private static StubServer server;

    @BeforeAll
    static void startStandInAndConsole() throws Exception {
        int port = StubServer.start(0);
        server = StubServer.running();
        AppDriver.start("-hd", home.toString(), "-u", "dispatcher1", "-p", "dispatcher1",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        waitUntil(() -> onFx(ZoneEventsTest::trustCertificate), 60);
        waitUntil(() -> MainWindowController.getInstance() != null && server.received.contains("GET /actions/events/subscribe/sse"), 60);
        Thread.sleep(1000);
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    void enteringAndLeavingAManagedZoneMessagesItsChannelAndNotifies() throws Exception {
        assertEquals("field-radio-1 at 48.208 16.373: pass_in 1", server.command("zone-move field-radio-1 48.208 16.373"));
        // Entering must post a message into channel 1 and show a tray card titled "Zone entered",
        // with the user, zone and event text.
        waitUntil(() -> server.command("chats").contains("1 -> channel 1 state 1: Depot: field-radio-1: entered the depot"), 10);
        waitUntil(() -> onFx(() -> trayShows("Zone entered", "field-radio-1 - Depot\nentered the depot")), 10);

        // Moving to latitude 48.300 takes the radio out of the Depot, which must post and notify
        // "left".
        server.command("zone-move field-radio-1 48.300 16.373");
        waitUntil(() -> server.command("chats").contains("Depot: field-radio-1: left the depot"), 10);
        waitUntil(() -> onFx(() -> trayShows("Zone left", "field-radio-1 - Depot")), 10);
    }

    @Test
    void timedEventsOfTheZoneAndOnlyOfManagedZones() throws Exception {
        // The stay-time message goes as an emergency, without a tray card; the empty zone has no user.
        server.command("zone-event zone_stay_time_elapsed field-unit-1 1");
        // "-" names no user, since the empty-zone event has none.
        server.command("zone-event zone_empty - 1");
        // The harbour is dispatcher2's zone: its event is not this console's.
        server.command("zone-move field-unit-2 48.223 16.395");
        // The assertions below run only after this wait, so the stay-time and harbour events sent
        // earlier have had the same time to be handled.
        waitUntil(() -> server.command("chats").contains("-> channel 1 state 1: Depot: depot is empty"), 10);
        waitUntil(() -> onFx(() -> trayShows("Zone empty", "Depot\ndepot is empty")), 10);
        // Exactly one stay-time message must be posted, in channel 2: neither lost nor doubled.
        assertEquals(1, server.command("chats").lines().filter(line -> line.endsWith("-> channel 2 state 1: Depot: field-unit-1: stays too long at the depot")).count());
        assertFalse(server.command("chats").contains("harbour"));
        // An empty text matches any card text as a prefix, so any card with the stay-time title
        // fails the test.
        assertFalse(onFx(() -> trayShows("Stay time in zone elapsed", "")));
    }

    @Test
    void allowAndBlockChannelSetTheUsersAllowCh() throws Exception {
        server.command("zone-event allow_channel field-unit-1 1");
        waitUntil(() -> "1".equals(server.data.userByName("field-unit-1").config.get("allow_ch")), 10);
        server.command("zone-event block_channel field-unit-1 1");
        waitUntil(() -> "0".equals(server.data.userByName("field-unit-1").config.get("allow_ch")), 10);
    }

    /** Whether a tray notification card with that title and text shows (FX thread). */
    private static boolean trayShows(String title, String text) {
        // Searches the cards in every showing window. The text is matched as a prefix, so a card
        // with a longer text still passes.
        return Window.getWindows().stream().filter(Window::isShowing)
                .flatMap(window -> window.getScene().getRoot().lookupAll(".tray-notification").stream())
                .anyMatch(card -> title.equals(((Label) card.lookup(".notify-title")).getText())
                        && ((Label) card.lookup(".notify-text")).getText().startsWith(text));
    }

    private static boolean trustCertificate() {
        for (Window window : new ArrayList<>(Window.getWindows())) {
            // Fires the OK button of the first showing dialog. The loop runs over a copy because
            // firing can change the live window list.
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                pane.getButtonTypes().stream().filter(type -> type.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                        .map(type -> (Button) pane.lookupButton(type)).findFirst().orElseThrow().fire();
                return true;
            }
        }
        return false;
    }
}
