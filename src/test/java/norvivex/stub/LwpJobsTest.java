// Lone worker protection run by the real application of a crisis team member against the stand-in
// server (stubs/): field emergencies in the emergency journal and as tray notifications, low battery
// reports, and the LWP users through the LWP plugin.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Year;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.google.gson.Gson;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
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
import norvivex.plugins.lwp.LwpPlugin;
import norvivex.plugins.lwp.event.EmergencyEvent;
import norvivex.plugins.lwp.user.LwpUser;
import norvivex.plugins.lwp_emergency.view.LwpEmergencyViewController;

/**
 * The tests run in order against one application and one StubServer: emergencies 1 and 2 come from
 * tests 1 and 2, and the restriction set in test 2 remains active after it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LwpJobsTest {
    @TempDir
    static Path home;
    private static StubServer server;
    /**
     * The LWP plugin, used for user changes and sensor checks in test 4.
     */
    private static LwpPlugin lwp;
    /**
     * A window built by this test to show the emergency journal view.
     */
    private static Stage journal;
    /**
     * The journal table, found by its lwpEventList style class, which the rows() helper reads.
     */
    private static TableView<EmergencyEvent> table;

    @BeforeAll
    static void startStandInAndJournal() throws Exception {
        int port = StubServer.start(0);
        server = StubServer.running();
        AppDriver.start("-hd", home.toString(), "-u", "crisis-desk", "-p", "crisis-desk",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        waitUntil(() -> onFx(LwpJobsTest::trustCertificate), 60);
        // Only after the client has requested the emergency list and subscribed to the event
        // stream do later pushed emergencies reach the listener.
        waitUntil(() -> MainWindowController.getInstance() != null && server.received.contains("GET /actions/emergency/list")
                && server.received.contains("GET /actions/events/subscribe/sse"), 60);
        lwp = Globals.SERVICE.getPluginManager().getPlugin(LwpPlugin.class);
        // The controller is made on the FX thread and registered with the plugin; it is shown in
        // its own stage, opened here.
        LwpEmergencyViewController controller = onFx(LwpEmergencyViewController::new);
        lwp.addLwpEventServiceListener(controller);
        journal = onFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene((javafx.scene.Parent) controller.getView(), 800, 400));
            stage.show();
            return stage;
        });
        table = onFx(() -> (TableView<EmergencyEvent>) journal.getScene().lookup(".lwpEventList"));
        Thread.sleep(1000);
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    @Order(1)
    void fieldEmergencyShowsInTheJournalAndAsTrayNotification() throws Exception {
        // The command's answer gives the emergency id and the channel its events go to.
        assertEquals("emergency 1 of lone-worker-1 in channel 2", server.command("sos lone-worker-1 Man down"));

        // The row reads as user, type and description, from table columns 1 to 3.
        waitUntil(() -> rows().equals(List.of("lone-worker-1 SOS Man down")), 10);
        waitUntil(() -> onFx(() -> trayShows("Emergency: SOS", "lone-worker-1")), 10);
        // The emergency also set the emergency entry of channel 2's config on the server.
        assertEquals("73", server.data.channel(2).config.get("emergency"));
    }

    @Test
    @Order(2)
    void journalSortsFiltersByUserAndTakesUpdates() throws Exception {
        server.command("sos lone-worker-2 Fall detected");
        // Newest first; a click on the user column sorts by name.
        waitUntil(() -> rows().equals(List.of("lone-worker-2 SOS Fall detected", "lone-worker-1 SOS Man down")), 10);
        // Sorting by column 1, the user column, puts lone-worker-1 first; clearing the sort order
        // below restores newest first.
        onFx(() -> table.getSortOrder().setAll(List.of(table.getColumns().get(1))));
        assertEquals(List.of("lone-worker-1 SOS Man down", "lone-worker-2 SOS Fall detected"), rows());
        onFx(() -> table.getSortOrder().setAll(List.of()));

        // An update replaces the pushed row of its user, now the newest.
        assertEquals("emergency 1 updated", server.command("emergency-update 1 Man down, conscious"));
        // The update replaces lone-worker-1's row and moves it to the top.
        waitUntil(() -> rows().equals(List.of("lone-worker-1 SOS Man down, conscious", "lone-worker-2 SOS Fall detected")), 10);

        // The restriction panel: only lone-worker-1's events, as the server lists them.
        onFx(() -> {
            ((TextField) journal.getScene().lookup(".lwp-restriction-user")).setText("lone-worker-1");
            ((Button) journal.getScene().lookup(".lwp-restriction-apply")).fire();
            return null;
        });
        // The id check shows that the row is the server's listed event 1, not the pushed row from
        // before.
        waitUntil(() -> rows().equals(List.of("lone-worker-1 SOS Man down, conscious"))
                && onFx(() -> table.getItems().get(0).getId() == 1), 10);
        // An update of an event outside the restriction adds no row.
        server.command("emergency-update 2 Fall detected, moving");
        // The sleep gives the pushed update time to arrive, since the absence of a row cannot be
        // waited for.
        Thread.sleep(500);
        assertEquals(List.of("lone-worker-1 SOS Man down, conscious"), rows());
        // Applying the restriction fetched the list again, so there were at least two list
        // requests.
        assertTrue(server.received.stream().filter("GET /actions/emergency/list"::equals).count() >= 2);
    }

    @Test
    @Order(3)
    void lowBatteryShowsATrayNotification() throws Exception {
        server.command("battery lone-worker-1 9");
        waitUntil(() -> onFx(() -> trayShows("Low battery", "lone-worker-1")), 10);
        assertEquals("9 %", server.data.userByName("lone-worker-1").device.get("battery"));
    }

    @Test
    @Order(4)
    void lwpUsersAreListedUpdatedSetForAllInitialisedAndSensorChecked() throws Exception {
        // The user list loads asynchronously, so its size is waited for.
        waitUntil(() -> lwp.getAllLwpUsers().size() == 2, 10);
        LwpUser worker = lwp.getAllLwpUsers().get(0);
        assertEquals(73, worker.getUserId());

        ((norvivex.plugins.lwp.user.ServerLwpUser) worker).setPanicCallEnabled(true);
        // change() returns the callback's result after the user list has been reloaded.
        assertTrue(change(callback -> lwp.updateLwpUser(worker, callback)));
        assertTrue(change(callback -> lwp.setPanicSmsEnabledForAllUsers(true, callback)));
        assertTrue(change(callback -> lwp.setPanicEmailEnabledForAllUsers(true, callback)));
        // Only user 73 has panic call enabled, while SMS and email were turned on for both users.
        assertEquals("[{\"userId\":73,\"panicCallEnabled\":true,\"panicSmsEnabled\":true,\"panicEmailEnabled\":true},"
                + "{\"userId\":74,\"panicCallEnabled\":false,\"panicSmsEnabled\":true,\"panicEmailEnabled\":true}]", serverUsers());

        // A sensor check asks the device (the request's own time is reported too); the device's
        // new check time then reaches the user's listener.
        List<String> checks = new CopyOnWriteArrayList<>();
        // The listener gets user 74; the second listed user is checked below and is expected to be
        // that user.
        lwp.addSensorCheckServiceListener(74, user -> checks.add(user.getLastSensorCheck()));
        lwp.checkSensors(lwp.getAllLwpUsers().get(1));
        String year = String.valueOf(Year.now(ZoneOffset.UTC));
        // Two reports are expected: the first one, and then the device's check time, which starts
        // with the current UTC year.
        waitUntil(() -> checks.size() == 2 && checks.get(1).startsWith(year), 15);
        assertEquals("1970-01-01T00:00:01+00:00", checks.get(0));

        // After initialisation every user in the server data is an LWP user.
        assertTrue(change(lwp::initializeLwpUsersOnServer));
        waitUntil(() -> lwp.getAllLwpUsers().size() == server.data.users.size(), 10);
    }

    /** Runs a change and waits for its result and for the user list it reloads. */
    private static boolean change(Consumer<Consumer<Boolean>> call) throws Exception {
        // Counting the user list loads before the call lets the wait below detect the reload it
        // triggers.
        long loads = server.received.stream().filter("GET /actions/lwp/users"::equals).count();
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        call.accept(result::complete);
        // get throws a TimeoutException if the callback does not complete within 10 seconds.
        boolean success = result.get(10, TimeUnit.SECONDS);
        waitUntil(() -> server.received.stream().filter("GET /actions/lwp/users"::equals).count() > loads, 10);
        // The short pause leaves time for the reloaded list to be applied after its request was
        // seen.
        Thread.sleep(300);
        return success;
    }

    private static String serverUsers() {
        // The user list is read straight from the server's emergencies handler, and
        // lastSensorCheck is stripped because its value changes with each check.
        String json = new Gson().toJson(server.emergencies.answer("GET", Emergencies.USERS_PATH, "", null).json().get("users"));
        return json.replaceAll(",\"lastSensorCheck\":\"[^\"]*\"", "");
    }

    /** The journal's rows as "user type description" (FX thread). */
    private static List<String> rows() throws Exception {
        return onFx(() -> {
            List<String> rows = new ArrayList<>();
            for (int row = 0; row < table.getItems().size(); row++) {
                List<String> cells = new ArrayList<>();
                for (int column = 1; column < 4; column++) {
                    // getCellData takes the row index, so the text is taken from the item order,
                    // not from rendered cells.
                    cells.add(String.valueOf(table.getColumns().get(column).getCellData(row)));
                }
                rows.add(String.join(" ", cells));
            }
            return rows;
        });
    }

    /** Whether a tray notification card with that title and text shows (FX thread). */
    private static boolean trayShows(String title, String text) {
        // The card text must only start with the given text, so what follows the user name is not
        // checked.
        return Window.getWindows().stream().filter(Window::isShowing)
                .flatMap(window -> window.getScene().getRoot().lookupAll(".tray-notification").stream())
                .anyMatch(card -> title.equals(((Label) card.lookup(".notify-title")).getText())
                        && ((Label) card.lookup(".notify-text")).getText().startsWith(text));
    }

    /**
     * Runs on the FX thread; the copy of the window list lets the dialog close while the loop
     * runs. It returns false until a dialog has been confirmed.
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
