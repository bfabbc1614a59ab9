// The event journal run by the real application against the stand-in's journal (stubs/): entries
// loaded on connect and pushed live, read marks, the unread count, the low-battery tray card of a
// crisis-team member, zone entry texts, the subtype filter and the CSV export with its progress window.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.click;
import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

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
import norvivex.plugins.journal.JournalPlugin;
import norvivex.plugins.journal.entry.JournalEntry;
import norvivex.plugins.journal.entry.adapter.zone.ZoneEventType;
import norvivex.plugins.journal.view.JournalView;

/**
 * The tests run in order on one application and one StubServer: test 2 needs the before entry, and
 * test 3 counts every entry made by the tests before it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JournalJobsTest {
    /**
     * Shared home directory of the application; the exported CSV files are also written here.
     */
    @TempDir
    static Path home;
    private static StubServer server;
    /**
     * The journal plugin's view, shown by firing its toolbar button once in setup and then used by
     * all tests.
     */
    private static JournalView view;
    /**
     * Id of the zone entry made before the application starts, so it can only appear through the
     * load on connect, never as a live push.
     */
    private static int before;

    @BeforeAll
    static void startStandInAndApplication() throws Exception {
        int port = StubServer.start(0);
        server = StubServer.running();
        // id() parses the command answer, for example "entry 5" gives 5.
        before = id(server.command("zone-entry field-radio-1 pass_in Depot Welcome at the depot"));
        // crisis-desk is a crisis-team member.
        AppDriver.start("-hd", home.toString(), "-u", "crisis-desk", "-p", "crisis-desk",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        waitUntil(() -> onFx(JournalJobsTest::trustCertificate), 60);
        // The plugin must also be enabled before its view and toolbar button are taken below.
        waitUntil(() -> MainWindowController.getInstance() != null
                && Globals.SERVICE.getPluginManager().getPlugin(JournalPlugin.class).isEnabled(), 60);
        JournalPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(JournalPlugin.class);
        view = (JournalView) plugin.getView();
        // The button is fired on the FX thread, as are all other UI actions in these tests.
        onFx(() -> { plugin.getToolbarButton().fire(); return null; });
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    @Order(1)
    void entriesLoadArriveLiveAreReadAndRaiseTheLowBatteryCard() throws Exception {
        // The entry made before the login is loaded once the server session is up, with its zone texts.
        waitUntil(() -> text(before) != null, 20);
        // text() joins table columns 1 to 3 with " | ": the type, then the user with its number,
        // then the description, which here spans three lines.
        assertEquals("Zone: Entered zone | field-radio-1 | User: field-radio-1 (40)\nZone: Depot\nMessage: Welcome at the depot",
                text(before));
        int battery = id(server.command("battery-entry field-radio-1 15"));
        int tour = id(server.command("journal-entry guard_tour round1 patrol1 tour"));
        // Both the battery row and the unread label reaching 3 are waited for, because the label
        // can update after the row is listed.
        waitUntil(() -> text(battery) != null && unread().equals("Unread: 3"), 10);
        assertEquals("Lone worker: Low battery | field-radio-1 | {\"battery\":15}", text(battery));
        // The guard tour entry was pushed like the others, but its row is never listed.
        assertEquals(null, text(tour), "guard tours are hidden");
        // The card may live in any window, so lookupInWindows is polled until a notify title
        // exists.
        waitUntil(() -> onFx(() -> AppDriver.lookupInWindows(".notify-title")) != null, 10);
        assertEquals("Low battery: field-radio-1", onFx(() -> ((Label) AppDriver.lookupInWindows(".notify-title")).getText()
                + ": " + ((Label) AppDriver.lookupInWindows(".notify-text")).getText()));

        // row() must run on the FX thread because it scrolls and lays out the table.
        onFx(() -> { click(row(battery)); return null; });
        // A click on the row marks only that entry read on the server for crisis-desk's user, so
        // the count drops by one.
        waitUntil(() -> server.journalEntries.isRead(battery, crisisDesk()) && unread().equals("Unread: 2"), 10);
        assertFalse(server.journalEntries.isRead(before, crisisDesk()));
        // The mark-all button then marks the remaining entries, including before, so the unread
        // label reaches 0.
        onFx(() -> { ((Button) view.lookup(".journal-mark-all")).fire(); return null; });
        waitUntil(() -> server.journalEntries.isRead(before, crisisDesk()) && unread().equals("Unread: 0"), 10);
        assertTrue(onFx(() -> view.getTable().getItems().stream().allMatch(JournalEntry::isRead)));
    }

    @Test
    @Order(2)
    void theSubtypeFilterNarrowsTheLoadedAndThePushedEntries() throws Exception {
        // A pass_out entry is listed first, so its disappearance below shows the filter removes
        // already loaded entries.
        int out = id(server.command("zone-entry field-unit-1 pass_out Depot bye"));
        waitUntil(() -> text(out) != null, 10);
        // With PASS_IN selected, the pass_out row must go while the pass_in entry before stays.
        onFx(() -> { view.getSubtype().setValue(ZoneEventType.PASS_IN); return null; });
        waitUntil(() -> text(out) == null && text(before) != null, 10);
        // in is sent before outAgain; once in is listed, the sleep gives outAgain time to arrive,
        // since an absence cannot be waited for.
        int in = id(server.command("zone-entry field-unit-2 pass_in Yard hello"));
        int outAgain = id(server.command("zone-entry field-unit-2 pass_out Yard bye"));
        waitUntil(() -> text(in) != null, 10);
        Thread.sleep(500);
        assertEquals(null, text(outAgain));
        // Selecting the first subtype choice widens the filter again, and outAgain then appears.
        onFx(() -> { view.getSubtype().getSelectionModel().selectFirst(); return null; });
        waitUntil(() -> text(outAgain) != null, 10);
    }

    @Test
    @Order(3)
    void theExportWritesEveryPageAndClosingItsWindowCancelsIt() throws Exception {
        // 120 new entries plus the 6 made earlier (before, battery, tour, out, in, outAgain) give
        // the 126 expected in the export.
        for (int i = 0; i < 120; i++) {
            server.command("journal-entry lwp sos patrol1 help " + i);
        }
        File file = home.resolve("journal.csv").toFile();
        // The number of export requests before this export, so the pages it takes can be counted.
        long pages = pages();
        onFx(() -> { view.export(file); return null; });
        waitUntil(() -> onFx(() -> progress() != null && progress().getText().equals("126 entries exported.")), 20);
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals("\"ID\";\"CREATED\";\"UPDATED\";\"SERVER_ID\";\"TYPE\";\"SUBTYPE\";\"USER_ID\";\"IS READ\";\"EXTENDED DATA\";\"COMMENTS\"",
                lines.get(0));
        // One header line plus 126 entry lines gives 127.
        assertEquals(127, lines.size());
        // The first data line is the before entry, the one made before login.
        assertTrue(lines.get(1).startsWith("\"" + before + "\";"));
        // The 126 entries were fetched in exactly two export requests.
        assertEquals(pages + 2, pages());
        onFx(() -> { progressWindow().hide(); return null; });

        // Each export request is delayed, so the second export is still running when its window is
        // closed.
        server.command("journal-export-delay 1500");
        File cancelled = home.resolve("cancelled.csv").toFile();
        onFx(() -> { view.export(cancelled); return null; });
        // The first page request of the second export has been received; the file already exists
        // at that point.
        waitUntil(() -> pages() == pages + 3, 10);
        assertTrue(cancelled.exists());
        onFx(() -> {
            Stage window = progressWindow();
            // The close request is fired as an event before hide(), because the export is
            // cancelled by that close request; the cancelled export then deletes its partial file.
            window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
            window.hide();
            return null;
        });
        waitUntil(() -> !cancelled.exists(), 10);
        // The delay is reset so later export requests are not slowed.
        server.command("journal-export-delay 0");
    }

    private static int id(String answer) {
        return Integer.parseInt(answer.substring("entry ".length()));
    }

    private static int crisisDesk() {
        // This user id is the one the server uses to record crisis-desk's read marks.
        return server.data.userByName("crisis-desk").id;
    }

    private static long pages() {
        // Only received lines equal to this exact string are counted as export requests.
        return server.received.stream().filter("GET /api/journal/v1/entries/export"::equals).count();
    }

    private static String unread() throws Exception {
        return onFx(() -> ((Label) view.lookup(".journal-unread")).getText());
    }

    /** Type, user and description of the entry's row, or null when it is not listed. */
    private static String text(int id) throws Exception {
        // Returns null when the entry is not among the table items, so filtered or hidden entries
        // read as null.
        return onFx(() -> view.getTable().getItems().stream().filter(entry -> entry.getId() == id).findFirst()
                .map(entry -> String.join(" | ", List.of(view.getTable().getColumns().subList(1, 4).stream()
                        .map(column -> String.valueOf(column.getCellData(entry))).toArray(String[]::new))))
                .orElse(null));
    }

    /** The table row of the entry (FX thread). */
    private static TableRow<?> row(int id) {
        // Scrolling to the top and laying out creates row cells for the visible items; orElseThrow
        // fails when the entry's row is not among them.
        view.getTable().scrollTo(0);
        view.getTable().layout();
        return view.getTable().lookupAll(".table-row-cell").stream().map(node -> (TableRow<?>) node)
                .filter(row -> row.getItem() instanceof JournalEntry entry && entry.getId() == id)
                .findFirst().orElseThrow();
    }

    private static Stage progressWindow() {
        // Matches a showing stage whose title equals the localized export_download_title text, and
        // returns null when none is showing.
        return (Stage) new ArrayList<>(Window.getWindows()).stream()
                .filter(window -> window instanceof Stage stage && window.isShowing()
                        && Globals.mBundle.getString("export_download_title").equals(stage.getTitle()))
                .findFirst().orElse(null);
    }

    private static Label progress() {
        Stage window = progressWindow();
        // Null while no progress window shows, which the wait in test 3 treats as not done yet.
        return window != null ? (Label) window.getScene().getRoot().lookup("#mProgress") : null;
    }

    /**
     * Runs on the FX thread and copies the window list because firing the button can close the
     * dialog. It returns false until a dialog with an OK_DONE button has been confirmed.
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
