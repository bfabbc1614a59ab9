// The local control API (-ctl) of a logged-in console, asked over loopback HTTP as curl would,
// with the real application against the stand-in and its SIP gateway, TETRA bridge and LXR gate.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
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
import norvivex.dc.core.NorvivexDC;
import norvivex.plugins.sip_bridge.model.SipBridgeSettings;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ControlServerJobsTest {
    private static final HttpClient http = HttpClient.newHttpClient();

    /**
     * The console's home folder, shared by every test of the class.
     */
    @TempDir
    static Path home;
    private static StubServer server;
    private static int controlPort;
    private static int port;

    @BeforeAll
    static void startStandInAndApplication() throws Exception {
        port = StubServer.start(0);
        server = StubServer.running();
        // Binding a socket to port 0 yields a free port number. The socket is closed at once so
        // the application's control server can bind that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            controlPort = probe.getLocalPort();
        }
        // "-ctl" opens the local control API on `controlPort`. The same credentials are typed into
        // the login form again in test 3.
        AppDriver.start("-hd", home.toString(), "-u", "dispatcher1", "-p", "dispatcher1",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al", "-ctl", String.valueOf(controlPort));
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        waitUntil(() -> onFx(ControlServerJobsTest::trustCertificate), 60);
        // Ready only when the service is connected, the main window exists, and the control API's
        // own snapshot says connected. Only then do the requests below act on a logged-in console.
        waitUntil(() -> Globals.SERVICE.isConnected() && onFx(() -> MainWindowController.getInstance() != null)
                && snapshot().get("connected").getAsBoolean(), 60);
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    @Order(1)
    void eachCommandDoesItsActionOnTheConsole() throws Exception {
        assertEquals("dispatcher1", snapshot().getAsJsonObject("dispatcher").get("name").getAsString());
        // Each malformed request must answer 400 with the reason in the body.
        assertError("/ptt", "missing 'start'");
        assertError("/sip", "missing 'number'");
        assertError("/call?target=nobody", "user not found: nobody");
        assertEquals(404, get("/nothing").statusCode());

        get("/ptt?start=true");
        // The grant arrives asynchronously, so the snapshot is polled until the "ptt" object
        // reports it.
        waitUntil(() -> snapshot().getAsJsonObject("ptt").get("granted").getAsBoolean(), 10);
        get("/ptt?start=false");
        waitUntil(() -> !snapshot().getAsJsonObject("ptt").get("granted").getAsBoolean(), 10);

        // Outgoing SIP: rings, the far phone answers, /hangup removes the call channel.
        assertTrue(get("/sip?number=030777").body().contains("SIP call initiated to 030777"));
        // `awaitCall` needs both the call state and the call type to match, so a leftover call of
        // another type cannot satisfy it.
        awaitCall("outgoing_ringing", "sip");
        awaitCall("active", "sip");
        get("/hangup");
        waitUntil(() -> callChannels() == 0 && "idle".equals(call()), 10);
        // A number that never answers is cancelled while it rings.
        get("/sip?number=030000");
        awaitCall("outgoing_ringing", "sip");
        get("/cancel");
        // `cause()` is non-null only while the console is idle, so this matches once the ringing
        // call ended with cause "cancelled".
        waitUntil(() -> callChannels() == 0 && "cancelled".equals(cause()), 10);

        // Incoming SIP: answered then hung up; the next one rejected.
        server.command("sip 5001 0305550000");
        awaitCall("incoming_ringing", "sip");
        get("/answer");
        awaitCall("active", "sip");
        get("/hangup");
        waitUntil(() -> callChannels() == 0 && "normal".equals(cause()), 10);
        server.command("sip 5001 0305551111");
        awaitCall("incoming_ringing", "sip");
        get("/reject");
        waitUntil(() -> callChannels() == 0 && "rejected".equals(cause()), 10);

        // TETRA to a radio, then /reset ends it.
        assertTrue(get("/tetra?number=4711").body().contains("TETRA call initiated to 1-4711"));
        // A TETRA call is expected to go straight to active, with no ringing state in between.
        awaitCall("active", "tetra");
        get("/reset");
        waitUntil(() -> callChannels() == 0 && "reset".equals(cause()), 10);

        // LXR through the gate: the Sel Call follows the gate's answer.
        assertTrue(get("/lxr?gate=lxr-gate&number=12345").body().contains("Sel Call 112345 follows on answer"));
        awaitCall("active", "lxr");
        waitUntil(() -> server.command("lxr-log").contains("112345"), 10);
        get("/hangup");
        waitUntil(() -> callChannels() == 0 && "idle".equals(call()), 10);
        // A user that is no LXR gate is not taken for one, even with a sip_contact.
        Globals.SERVICE.getUserManager().getUserByName("sip-line-2").putConfig("sip_contact", "5200");
        // sip-line-2 was given a sip_contact just before this request. The next line removes it
        // again, so later tests see the user unchanged.
        assertError("/lxr?gate=sip-line-2&number=12345", "LXR gate not found: sip-line-2");
        Globals.SERVICE.getUserManager().getUserByName("sip-line-2").putConfig("sip_contact", null);

        // /threads lists the application's threads, so the FX thread must appear in it.
        assertTrue(get("/threads").body().contains("JavaFX Application Thread"));
    }

    @Test
    @Order(2)
    void aCallToAnAbsentUserOrOneNotAnsweredInItsTimeIsEnded() throws Exception {
        server.data.settings.put("individual_call_dial_ms", "2000");
        get("/call?target=dispatcher2");
        // dispatcher2 is not logged in, so the call is ended at once with cause "rejected".
        waitUntil(() -> "rejected".equals(cause()), 10);
        // The field radio is there but never answers.
        get("/call?target=field-radio-1");
        awaitCall("outgoing_ringing", "individual");
        waitUntil(() -> "rejected".equals(cause()), 10);
        assertEquals("INDIVIDUAL_CALL_OFFLINE", server.userJournals.of(2).get(0).get("type").getAsString());
        assertEquals("INDIVIDUAL_CALL_MISSED", server.userJournals.of(40).get(0).get("type").getAsString());
    }

    @Test
    @Order(3)
    void afterAReconnectTheRolesLoadAndStatusFollowsTheSipCalls() throws Exception {
        // An active role (Fire desk, +4930112): its calls ring once the roles are loaded.
        NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class).putApplicationSetting(SipBridgeSettings.SIP_ROLE_SELECTED,
                "{\"main\":\"\",\"active\":[\"role-31\"],\"passive\":[]}");
        StubServer.stop();
        waitUntil(() -> Globals.SERVICE.getServiceState() == 0 && onFx(() -> loginScene() != null), 30);
        // The restart uses the same port because the console was started with that "-sp" value.
        StubServer.start(port);
        server = StubServer.running();
        // The login form is filled and submitted on the FX thread. The lambda returns null only
        // because `onFx` expects a value.
        onFx(() -> {
            ((TextField) loginScene().lookup("#mUsername")).setText("dispatcher1");
            ((TextField) loginScene().lookup("#mPassword")).setText("dispatcher1");
            ((Button) loginScene().lookup("#loginButton")).fire();
            return null;
        });
        waitUntil(() -> Globals.SERVICE.isConnected() && snapshot().get("connected").getAsBoolean(), 60);
        // Gives the roles time to load. Until they have loaded, a call to the role number would
        // not ring at this console.
        Thread.sleep(3000);
        server.command("sip +4930112 0305552222");
        awaitCall("incoming_ringing", "sip");
        get("/answer");
        awaitCall("active", "sip");
    }

    /**
     * Returns the stage's scene only while it holds the #mUsername field, that is, while the login
     * form is shown; otherwise it returns null.
     */
    private static Scene loginScene() {
        Scene scene = Globals.APP.getStage().getScene();
        return scene != null && scene.lookup("#mUsername") != null ? scene : null;
    }

    /**
     * Sends a plain, blocking GET to the loopback control port and returns the body as a string.
     * The caller checks the status.
     */
    private static HttpResponse<String> get(String pathAndQuery) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + controlPort + pathAndQuery)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static void assertError(String pathAndQuery, String error) throws Exception {
        HttpResponse<String> response = get(pathAndQuery);
        // Every rejected command answers 400, and the assertion message shows the whole body when
        // the text is missing.
        assertEquals(400, response.statusCode());
        assertTrue(response.body().contains(error), response.body());
    }

    private static JsonObject snapshot() throws Exception {
        // The "snapshot" object inside the /status reply; the helpers below read their state
        // fields from it.
        return JsonParser.parseString(get("/status").body()).getAsJsonObject().getAsJsonObject("snapshot");
    }

    private static String call() throws Exception {
        return snapshot().get("call").getAsString();
    }

    private static String cause() throws Exception {
        JsonObject snapshot = snapshot();
        // Returns null while a call is still going on, or while the cause is JSON null. A wait for
        // a given cause therefore matches only after the call has ended, for example call "idle"
        // with cause "rejected".
        return snapshot.get("call").getAsString().equals("idle") && !snapshot.get("cause").isJsonNull()
                ? snapshot.get("cause").getAsString() : null;
    }

    private static void awaitCall(String call, String type) throws Exception {
        waitUntil(() -> {
            JsonObject snapshot = snapshot();
            return call.equals(snapshot.get("call").getAsString()) && type.equals(snapshot.get("type").getAsString());
        }, 15);
    }

    /** The temporary call channels the stand-in holds. */
    private static long callChannels() {
        return server.data.channels.stream().filter(channel -> channel.temporary).count();
    }

    private static boolean trustCertificate() {
        // Takes the first showing window whose root is a DialogPane and presses its OK_DONE button
        // if it has one. It returns true even when the dialog had no such button.
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                pane.getButtonTypes().stream().filter(type -> type.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                        .findFirst().ifPresent(type -> ((Button) pane.lookupButton(type)).fire());
                return true;
            }
        }
        return false;
    }
}
