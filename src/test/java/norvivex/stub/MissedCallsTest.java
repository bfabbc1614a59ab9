// The missed calls of the user journal run by the real application against the stand-in (stubs/):
// loaded once the server session is up, a call the other console gives up before an answer arrives
// live, its buttons call back and remove it.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import de.vontis.vontis.NorvivexProto;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norvivex.Globals;
import norvivex.dc.MainWindowController;
import norvivex.dc.core.AppDriver;
import norvivex.dc.login.PasswordCodec;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.event_journal.model.UserJournal;
import norvivex.plugins.idividualcall.IndividualCallPlugin;
import norvivex.plugins.server_record.ServerRecordPlugin;
import norvivex.server_notifications.ServerNotificationListener;
import norvivex.service.MessageType;
import norvivex.service.NorvivexService;
import norvivex.service.connection.ConnectionServiceListener;

/**
 * The whole journey is one test because each step needs the session, the second console and the
 * journal left by the step before.
 */
class MissedCallsTest {
    /**
     * The application's home, handed to it through -hd.
     */
    @TempDir
    static Path home;

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    void missedCallsLoadArriveLiveAndTheirButtonsCallBackAndRemove() throws Exception {
        int port = StubServer.start(0);
        StubServer server = StubServer.running();
        // One journal entry is put on the server before the application starts, so it is there on
        // the first load. The numbers it carries are taken as they stand.
        server.userJournals.add("INDIVIDUAL_CALL_OFFLINE", 3, 1, "");
        AppDriver.start("-hd", home.toString(), "-u", "dispatcher1", "-p", "dispatcher1",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        waitUntil(() -> onFx(MissedCallsTest::trustCertificate), 60);
        // The view is only opened once the server record plugin is enabled.
        waitUntil(() -> MainWindowController.getInstance() != null
                && Globals.SERVICE.getPluginManager().getPlugin(ServerRecordPlugin.class).isEnabled(), 60);
        ServerRecordPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(ServerRecordPlugin.class);
        // The missed calls view is shown before its controller's list is read.
        onFx(() -> { plugin.getToolbarButton().fire(); return null; });
        // missed is the controller's own list. Later waits see it grow and shrink and only read it
        // on the FX thread.
        List<UserJournal> missed = plugin.getMissedCallsViewController().getMissedCalls();
        // Loading counts as done when the list holds the seeded entry and its label is shown.
        waitUntil(() -> onFx(() -> missed.size() == 1 && labels().contains("Individual call while offline")), 20);

        // A second NorvivexService in the same JVM logs in as dispatcher2 and acts as the other
        // console. Its password goes through PasswordCodec.toWire like a real login.
        NorvivexService other = new NorvivexService();
        other.connectToServer("127.0.0.1", port, "dispatcher2", PasswordCodec.toWire("dispatcher2", null));
        waitUntil(() -> other.getServiceState() == NorvivexService.STATE_CONNECTED, 20);
        other.getPluginManager().getPlugin(IndividualCallPlugin.class).disable();
        // The listener adds entries on a connection thread while the test thread reads them, so a
        // copy-on-write list is used.
        List<String> otherGot = new CopyOnWriteArrayList<>();
        other.getServerNotificationManager().registerServerNotificationListener(new ServerNotificationListener() {
            @Override
            public void onServerNotificationReceived(String type, HashMap<String, String> config, int actorId) {
                // Stores each entry as "type value actor". A callback from dispatcher1 therefore
                // shows up as "individual_call request 1".
                otherGot.add(type + " " + config.get(type) + " " + actorId);
            }

            @Override
            public void onServerNotificationReceived(String type, byte[] data, int actorId) {
            }
        });
        // The second console re-opens the shared server session: the steps go once its event stream serves pings again.
        AtomicInteger pings = new AtomicInteger();
        // The listener is on the first console's connection service and counts only the ping
        // events of its stream.
        ConnectionPlugin.getConnectionService().addListener(new ConnectionServiceListener() {
            @Override
            public void onDataReceived(String type, String data) {
                if (type.equals("ping")) {
                    pings.incrementAndGet();
                }
            }
        });
        // Two pings and a token the server still accepts show that the first console's stream is
        // serving again. Only then does the other console send its steps.
        waitUntil(() -> pings.get() >= 2 && server.isValidToken(ConnectionPlugin.getConnectionService().getToken()), 40);
        step(other, "request");
        // A request followed by a hangup with no answer in between is what makes the call missed.
        step(other, "hangup");
        // The new call arrives live, without a reload, so the list grows from one entry to two.
        waitUntil(() -> onFx(() -> missed.size() == 2 && labels().contains("Missed individual call")), 20);
        // The missed call is at index 0, ahead of the entry seeded before the start.
        assertEquals("INDIVIDUAL_CALL_MISSED", missed.get(0).getType());
        // The participants label names the other console first, then this one.
        assertTrue(onFx(() -> labels().contains("dispatcher2, dispatcher1")), "participants");

        // lookup returns the first matching button, which belongs to the new missed call at the
        // top.
        onFx(() -> { ((Button) plugin.getView().lookup(".missed-call-back")).fire(); return null; });
        // The call back reaches dispatcher2 as a request notification from actor 1.
        waitUntil(() -> otherGot.contains("individual_call request 1"), 10);
        onFx(() -> { ((Button) plugin.getView().lookup(".missed-call-remove")).fire(); return null; });
        // Remove takes away only the missed call, and the seeded offline call stays.
        waitUntil(() -> onFx(() -> missed.size() == 1 && missed.get(0).getType().equals("INDIVIDUAL_CALL_OFFLINE")), 10);
    }

    private static void step(NorvivexService from, String step) {
        // Sends to user 1 a Notification of type individual_call, whose config key of the same
        // name carries the step.
        from.getConnectionManager().sendMessage(MessageType.Notification, NorvivexProto.Notification.newBuilder()
                .addUserId(1).setType("individual_call")
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("individual_call").setValue(step)));
    }

    private static List<String> labels() {
        Node view = Globals.SERVICE.getPluginManager().getPlugin(ServerRecordPlugin.class).getView();
        // Reads every .cell-label in the view. Callers run it inside onFx, so the nodes are read
        // on the FX thread.
        return view.lookupAll(".cell-label").stream().map(node -> ((Label) node).getText()).toList();
    }

    private static boolean trustCertificate() {
        // Answers the first shown dialog with its OK_DONE button. Returns true only once one was
        // pressed, so waitUntil keeps polling until the trust dialog appears.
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
