// The recorder's state and call records run by the real application against the stand-in's recorder
// (stubs/): the state shown, its errors, the records of the calls carried, capped by max_list_len,
// with an LXR Sel Call in the participants line.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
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
import norvivex.plugins.server_record.ServerRecordPlugin;
import norvivex.plugins.server_record.record.IServerRecord;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerRecordsTest {
    /**
     * JUnit creates this directory once for the class, and it is passed as the application's home
     * (-hd), so the run starts from an empty home directory.
     */
    @TempDir
    static Path home;
    private static StubServer server;
    private static ServerRecordPlugin plugin;

    @BeforeAll
    static void startStandInAndApplication() throws Exception {
        // Port 0 lets the stub server choose a free port, and the returned port is handed to the
        // application as -sp.
        int port = StubServer.start(0);
        server = StubServer.running();
        // The state is set before the application starts, so the first state the plugin fetches is
        // the one test 1 expects ("Recorder: history only").
        server.command("recorder-state 1");
        // records-desk keeps at most 3 records (max_list_len).
        AppDriver.start("-hd", home.toString(), "-u", "records-desk", "-p", "records-desk",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        // The auto-login asks whether to trust the certificate; trustCertificate returns false
        // until a dialog shows and then presses its OK button.
        waitUntil(() -> onFx(ServerRecordsTest::trustCertificate), 60);
        // The plugin is fetched only after the main window exists and the plugin reports enabled,
        // so the toolbar press below reaches a running plugin.
        waitUntil(() -> MainWindowController.getInstance() != null
                && Globals.SERVICE.getPluginManager().getPlugin(ServerRecordPlugin.class).isEnabled(), 60);
        plugin = Globals.SERVICE.getPluginManager().getPlugin(ServerRecordPlugin.class);
        // Firing the toolbar button opens the records view, and state() and the record list read
        // from it.
        onFx(() -> { plugin.getToolbarButton().fire(); return null; });
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    @Order(1)
    void theRecordsOfTheCallsCarriedAreListedCappedAndShowTheLxrSelCall() throws Exception {
        waitUntil(() -> state().equals("Recorder: history only"), 20);
        // There are four push-to-talk turns, each held 1100 ms after the grant so that its record
        // lasts at least 1000 ms, with a 200 ms pause after each release. The cap of 3 drops the
        // oldest two.
        for (int i = 0; i < 4; i++) {
            Globals.SERVICE.getPttManager().requestOrTogglePtt(true, false);
            waitUntil(() -> Globals.SERVICE.getPttManager().getPtt().isGranted(), 10);
            Thread.sleep(1100);
            Globals.SERVICE.getPttManager().requestOrTogglePtt(false, false);
            Thread.sleep(200);
        }
        // A journal entry for client 21 with pstn 12 and status 3 should appear in the
        // participants line as "lxr-gate(12:3)", and it is the only record without a channel.
        server.userJournals.add("LXR_SEL_CALL", 95, 21,
                "{\"current\":{\"id\":\"95\",\"pstn\":\"\"},\"client\":{\"id\":\"21\",\"pstn\":\"12\",\"status\":\"3\"}}");
        plugin.getServerRecordService().update();
        List<IServerRecord> records = plugin.getServerRecordListViewController().getRecords();
        // The list is read on the FX thread, and the wait lasts until it holds exactly 3 records,
        // one of them without a channel.
        waitUntil(() -> onFx(() -> records.size() == 3 && records.stream().anyMatch(r -> r.getChannel() == null)), 20);
        // Records without a channel show "-" and are sorted before "Root", so the assertion does
        // not depend on list order.
        List<String> lines = onFx(() -> records.stream().map(r -> (r.getChannel() != null ? r.getChannel().getName() : "-")
                + " | " + r.getParticipantString() + " | " + r.isEmergency()).sorted().toList());
        assertEquals(List.of("- | records-desk, lxr-gate(12:3) | false", "Root | records-desk | false", "Root | records-desk | false"),
                lines, "the two newest transmissions and the Sel Call; the oldest two are dropped");
        assertTrue(records.stream().allMatch(r -> r.getChannel() == null || r.getEndAsLong() - r.getBeginAsLong() >= 1000));
    }

    @Test
    @Order(2)
    void aWrongKeyOrARecorderDownShowsTheErrorAndABusyRecorderIsIgnored() throws Exception {
        // With a key the stub server rejects, the state request must end in a dialog whose text
        // contains "Forbidden".
        server.command("recorder-key other");
        plugin.getServerRecordService().requestServerRecordingState();
        waitUntil(() -> onFx(() -> errorShown("Forbidden")), 10);
        server.command("recorder-key rec-4711");
        server.command("recorder-state busy");
        plugin.getServerRecordService().requestServerRecordingState();
        // A sleep rather than a wait, because the check is that no dialog appears.
        Thread.sleep(1500);
        assertEquals(false, onFx(() -> errorShown("Unprocessable")));
        server.command("recorder-down");
        plugin.getServerRecordService().requestServerRecordingState();
        waitUntil(() -> onFx(() -> errorShown("refused")), 10);
        // Asked again while the recorder stays down: the error is not shown again.
        plugin.getServerRecordService().requestServerRecordingState();
        Thread.sleep(1500);
        assertEquals(false, onFx(() -> errorShown("refused")));
        server.command("recorder-up");
        server.command("recorder-state 0");
        // Asked again with the 20 s refresh of the records.
        waitUntil(() -> state().equals("Recorder: not recording"), 25);
    }

    /**
     * The cast and the text read run on the FX thread; lookup gives null if the records view is
     * not open.
     */
    private static String state() throws Exception {
        return onFx(() -> ((Label) plugin.getView().lookup(".server-record-state")).getText());
    }

    /** Whether an error dialog with the text shows; it is closed. */
    private static boolean errorShown(String text) {
        // The window list is copied because hiding a window removes it from Window.getWindows()
        // while the loop is still iterating over it.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            // String.valueOf turns a null header or content into "null" instead of throwing, and
            // the text is matched as a substring of both joined together.
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane
                    && String.valueOf(pane.getContentText()).concat(String.valueOf(pane.getHeaderText())).contains(text)) {
                // The match is hidden so that a later check for the same text only sees a new
                // dialog; the "not shown again" check relies on this.
                window.hide();
                return true;
            }
        }
        return false;
    }

    private static boolean trustCertificate() {
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                // The OK_DONE button of the first open dialog is fired, and orElseThrow fails if
                // that dialog has no such button.
                pane.getButtonTypes().stream().filter(type -> type.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                        .map(type -> (Button) pane.lookupButton(type)).findFirst().orElseThrow().fire();
                return true;
            }
        }
        return false;
    }
}
