// The journal run by the real application against the stand-in's journal (stubs/): entries loaded
// on connect and pushed live, read marks, the unread count, the low-battery tray card, zone texts,
// the subtype filter and the CSV export.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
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
import norvivex.dc.common.restriction.DefaultRestriction;
import norvivex.dc.common.restriction.LogicType;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.core.AppDriver;
import norvivex.plugins.journal.JournalPlugin;
import norvivex.plugins.journal.entry.JournalEntry;
import norvivex.plugins.journal.entry.adapter.zone.ZoneEventType;
import norvivex.plugins.journal.export.JournalExportWindowController;
import norvivex.plugins.journal.restriction.condition.CountCondition;
import norvivex.plugins.journal.restriction.condition.JournalEntrySubtypeCondition;
import norvivex.plugins.journal.view.JournalView;
import norvivex.plugins.notificationpane.NotificationPanePlugin;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JournalJobsTest {
    @TempDir
    static Path home;
    private static StubServer server;
    private static JournalView view;

    @BeforeAll
    static void startStandInAndApplication() throws Exception {
        int port = StubServer.start(0);
        server = StubServer.running();
        server.command("journal zone connect_in_zone dispatcher1 Yard");
        AppDriver.start("-hd", home.toString(), "-u", "crisis-desk", "-p", "crisis-desk",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        waitUntil(() -> onFx(JournalJobsTest::trustCertificate), 60);
        waitUntil(() -> MainWindowController.getInstance() != null
                && Globals.SERVICE.getPluginManager().getPlugin(JournalPlugin.class).isEnabled(), 60);
        // The first list load may come before the server session: it is dropped and made again.
        waitUntil(() -> server.received.stream().filter("GET /api/journal/entries"::equals).count() >= 2, 30);
        JournalPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(JournalPlugin.class);
        waitUntil(() -> plugin.isEnabled() && onFx(() -> {
            plugin.getToolbarButton().fire();
            return AppDriver.isShown(plugin.getView());
        }), 30);
        view = (JournalView) plugin.getView();
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    @Order(1)
    void entriesLoadLiveWithZoneTextsReadMarksTrayCardAndSubtypeFilter() throws Exception {
        // Loaded on connect: the entry made before the console started.
        waitUntil(() -> rows().contains("Zone: Connected in zone|User: dispatcher1 (1)\nZone: Yard"), 30);
        server.command("journal guard_tour round_done dispatcher1");
        server.command("journal zone pass_in dispatcher1 Gate North entrance");
        server.command("journal lwp battery_warning lone-worker-1");
        waitUntil(() -> rows().size() == 3, 10);
        assertTrue(rows().contains("Zone: Entered zone|User: dispatcher1 (1)\nZone: Gate\nMessage: North entrance"));
        assertFalse(rows().stream().anyMatch(row -> row.contains("round_done")), "guard tours are hidden");
        // Another user's low battery: a card for the crisis desk.
        waitUntil(() -> onFx(() -> trayShows(NotificationPanePlugin.getResourceByName("notify_title_low_battery"), "lone-worker-1")), 10);
        waitUntil(() -> onFx(() -> view.getUnreadLabel().getText()).equals("Unread: 4"), 10);

        // Read one, then all.
        onFx(() -> {
            table().getSelectionModel().select(table().getItems().stream().filter(e -> "pass_in".equals(e.getSubtype())).findFirst().orElseThrow());
            button("Mark read").fire();
            return null;
        });
        waitUntil(() -> onFx(() -> view.getUnreadLabel().getText()).equals("Unread: 3"), 10);
        assertTrue(onFx(() -> table().getSelectionModel().getSelectedItem().isRead()));
        onFx(() -> { button("Mark all read").fire(); return null; });
        waitUntil(() -> onFx(() -> view.getUnreadLabel().getText()).equals("Unread: 0")
                && onFx(() -> table().getItems().stream().allMatch(JournalEntry::isRead)), 10);

        // Only "entered zone" entries, loaded and live.
        onFx(() -> { view.getSubtypeFilter().getSelectionModel().select(ZoneEventType.PASS_IN); return null; });
        waitUntil(() -> rows().size() == 1 && rows().get(0).startsWith("Zone: Entered zone"), 10);
        server.command("journal zone pass_out dispatcher1 Gate");
        server.command("journal zone pass_in lone-worker-1 Hall");
        waitUntil(() -> rows().size() == 2, 10);
        assertTrue(rows().stream().allMatch(row -> row.startsWith("Zone: Entered zone")), rows().toString());
        onFx(() -> { view.getSubtypeFilter().getSelectionModel().selectFirst(); return null; });
        waitUntil(() -> rows().size() == 5, 10);
    }

    @Test
    @Order(2)
    void exportWritesAllPagesOfTheFilteredEntries() throws Exception {
        for (int i = 0; i < 120; i++) {
            server.command("journal zone pass_in dispatcher1 Gate");
        }
        long count = server.command("journal-entries").lines().filter(line -> line.contains("\"pass_in\"")).count();
        Path file = home.resolve("journal.csv");
        onFx(() -> { new JournalExportWindowController(file.toFile(), restriction(ZoneEventType.PASS_IN)).start(); return null; });
        waitUntil(() -> onFx(() -> labelShown("Exported " + count + " entries")), 20);
        List<String> lines = Files.readAllLines(file);
        assertEquals("\"ID\";\"CREATED\";\"UPDATED\";\"SERVER_ID\";\"TYPE\";\"SUBTYPE\";\"USER_ID\";\"IS READ\";\"EXTENDED DATA\";\"COMMENTS\"", lines.get(0));
        assertEquals(count + 1, lines.size());
        assertTrue(lines.stream().skip(1).allMatch(line -> line.contains(";\"zone\";\"pass_in\";")), lines.get(1));
    }

    private static Restriction<JournalEntry> restriction(Object subtype) {
        return new DefaultRestriction<>(List.of(new CountCondition(100), new JournalEntrySubtypeCondition(subtype)), LogicType.AND);
    }

    private static TableView<JournalEntry> table() {
        return view.getTableView();
    }

    private static Button button(String text) {
        return (Button) view.lookupAll(".button").stream().filter(node -> text.equals(((Button) node).getText())).findFirst().orElseThrow();
    }

    /** "type|description" of each row, as the table shows them. */
    private static List<String> rows() throws Exception {
        return onFx(() -> {
            List<String> rows = new ArrayList<>();
            for (int row = 0; row < table().getItems().size(); row++) {
                rows.add(table().getColumns().get(1).getCellData(row) + "|" + table().getColumns().get(3).getCellData(row));
            }
            return rows;
        });
    }

    private static boolean labelShown(String text) {
        return Window.getWindows().stream().filter(Window::isShowing)
                .flatMap(window -> window.getScene().getRoot().lookupAll(".label").stream())
                .anyMatch(label -> text.equals(((Label) label).getText()));
    }

    private static boolean trayShows(String title, String text) {
        return Window.getWindows().stream().filter(Window::isShowing)
                .flatMap(window -> window.getScene().getRoot().lookupAll(".tray-notification").stream())
                .anyMatch(card -> title.equals(((Label) card.lookup(".notify-title")).getText())
                        && ((Label) card.lookup(".notify-text")).getText().startsWith(text));
    }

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
