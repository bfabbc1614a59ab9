// Test of the device info job: the console's own service, logged in to the stand-in server, asks a
// field device (a stand-in agent) for its details and shows them in the device info dialog.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.login.PasswordCodec;
import norvivex.plugins.device_info.mvc.DeviceInfoController;
import norvivex.security.tls.NorvivexTls;
import norvivex.security.tls.TlsTrustException;
import norvivex.service.ConnectionSettings;
import norvivex.service.NorvivexService;

/**
 * Runs without the main window: only the FX toolkit and the shared service are started, and
 * dialogs are opened by creating controllers directly.
 */
class DeviceInfoTest {
    private static int port;

    @BeforeAll
    static void loginToTheStandIn() throws Exception {
        // The home directory is set before anything reads settings, so the connection settings
        // below are kept in a fresh temporary directory.
        NorvivexDC.APPLICATION_CONTEXT.setParameters(
                new String[]{"-hd", Files.createTempDirectory("norvivex-home").toString()});
        CountDownLatch started = new CountDownLatch(1);
        // Platform.startup may be called only once per JVM; the latch waits until the toolkit has
        // started.
        Platform.startup(started::countDown);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // The toolkit stays up when a test closes the last dialog.
        Platform.setImplicitExit(false);
        port = StubServer.start(0);
        ConnectionSettings endpoint = NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
        endpoint.putApplicationSetting(1, "127.0.0.1");
        endpoint.putApplicationSetting(0, String.valueOf(port));
        X509Certificate certificate = StubServer.certificate();
        NorvivexTls.setPrompt(new NorvivexTls.TlsTrustPrompt() {
            @Override
            public boolean confirm(TlsTrustException failure) {
                return certificate.equals(failure.getServerCertificate());
            }

            @Override
            public void reportBlocked(TlsTrustException failure) {
            }
        });
        // Logs in through the service directly, with the password turned into its wire form by
        // PasswordCodec.
        Globals.SERVICE.connectToServer("127.0.0.1", port, "dispatcher1", PasswordCodec.toWire("dispatcher1", null));
        // field-radio-1 must be known to the user manager before a controller can be made for it.
        waitUntil(() -> Globals.SERVICE.getServiceState() == NorvivexService.STATE_CONNECTED
                && Globals.SERVICE.getUserManager().getUserByName("field-radio-1") != null, 30);
    }

    @AfterAll
    static void stopStandIn() {
        Globals.SERVICE.disconnect();
        StubServer.stop();
    }

    @AfterEach
    void closeTheDialogs() throws Exception {
        // Hides every device info dialog on the FX thread, so each test starts counting dialogs
        // from zero.
        onFx(() -> {
            dialogs().forEach(Window::hide);
            return null;
        });
    }

    @Test
    void theDialogShowsWhatTheDeviceAnswersEachTimeItIsAsked() throws Exception {
        // Creating the controller is all that starts the request; the dialog shows once the answer
        // has arrived.
        new DeviceInfoController(Globals.SERVICE.getUserManager().getUserByName("field-radio-1"));
        waitUntil(() -> onFx(() -> dialogs().size() == 1), 20);
        assertEquals(List.of("85 %", "Not connected", "-71 dBm (4/5)", "PTT, GPS, SOS",
                "On, 48.20837 N 16.37209 E", "Connected: headset"), onFx(() -> values(dialogs().get(0))));

        // The device now reports another battery level; asking again shows it in a new dialog,
        // and the first dialog's model, already answered, does not open another one.
        StubServer.running().command("device field-radio-1 battery 20 %");
        new DeviceInfoController(Globals.SERVICE.getUserManager().getUserByName("field-radio-1"));
        waitUntil(() -> onFx(() -> dialogs().size() == 2), 20);
        // Waits half a second longer, so that a third dialog opened by the earlier model would be
        // caught by the size check.
        Thread.sleep(500);
        List<Window> dialogs = onFx(DeviceInfoTest::dialogs);
        assertEquals(2, dialogs.size());
        // The first dialog keeps the old value; only the new dialog shows the changed battery
        // level.
        assertEquals("85 %", onFx(() -> values(dialogs.get(0)).get(0)));
        assertEquals("20 %", onFx(() -> values(dialogs.get(1)).get(0)));
    }

    @Test
    void aNotificationOfAnotherTypeOpensNoDialogTheDetailsResponseDoes() throws Exception {
        // A second service, logged in as dispatcher2, plays the asked console, so the test decides
        // which notifications come back.
        NorvivexService asked = new NorvivexService();
        asked.connectToServer("127.0.0.1", port, "dispatcher2", PasswordCodec.toWire("dispatcher2", null));
        waitUntil(() -> asked.getServiceState() == NorvivexService.STATE_CONNECTED, 30);
        // Asks dispatcher2 for its details; the reply has to come from the second service.
        new DeviceInfoController(Globals.SERVICE.getUserManager().getUserByName("dispatcher2"));

        // The asked console answers first with another notification type: no dialog yet.
        asked.getServerNotificationManager().sendNotification(asked.getUserManager().getUserByName("dispatcher1"),
                "sip_action", new byte[0]);
        // A one-second window in which a wrongly opened dialog would show.
        Thread.sleep(1000);
        assertEquals(0, onFx(() -> dialogs().size()));
        // An empty DeviceDetailsResponse payload is enough to open the dialog.
        asked.getServerNotificationManager().sendNotification(asked.getUserManager().getUserByName("dispatcher1"),
                "DeviceDetailsResponse", new byte[0]);
        waitUntil(() -> onFx(() -> dialogs().size() == 1), 20);
        asked.disconnect();
    }

    /** The showing device info dialogs, oldest first (FX thread). */
    private static List<Window> dialogs() {
        List<Window> dialogs = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            // Every showing window with a .deviceInfoGrid node counts as a device info dialog.
            if (window.isShowing() && window.getScene().lookup(".deviceInfoGrid") != null) {
                dialogs.add(window);
            }
        }
        return dialogs;
    }

    /** The value column of the dialog's grid, top down (FX thread). */
    private static List<String> values(Window dialog) {
        List<String> values = new ArrayList<>();
        for (Node node : dialog.getScene().lookup(".deviceInfoGrid").lookupAll(".label")) {
            // Labels without a column index give null and are skipped; column 2 holds the values.
            Integer column = GridPane.getColumnIndex(node);
            if (column != null && column == 2) {
                values.add(((Label) node).getText());
            }
        }
        return values;
    }
}
