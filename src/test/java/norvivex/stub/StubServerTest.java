// Test of the stand-in for the dispatcher server (stubs/): the console's own client code against it.
package norvivex.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.vontis.vontis.NorvivexProto;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.login.PasswordCodec;
import norvivex.model.User;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.security.tls.NorvivexTls;
import norvivex.security.tls.TlsTrustException;
import norvivex.server_notifications.ServerNotificationListener;
import norvivex.service.ConnectionSettings;
import norvivex.service.MessageType;
import norvivex.service.NorvivexService;
import norvivex.service.connection.ConnectionServiceListener;
import norvivex.settings.Settings;

/**
 * Drives the console's service classes directly, with no application window; only the JavaFX
 * toolkit is started.
 */
class StubServerTest {
    private static final String HOST = "127.0.0.1";
    private static int port;

    @BeforeAll
    static void startStandIn() throws Exception {
        // The application context may already be set by another test in this JVM, so a temporary
        // home directory is only set when none exists.
        if (NorvivexDC.APPLICATION_CONTEXT.getHomeDir() == null) {
            NorvivexDC.APPLICATION_CONTEXT.setParameters(
                    new String[]{"-hd", Files.createTempDirectory("norvivex-home").toString()});
        }
        CountDownLatch started = new CountDownLatch(1);
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running;
            // the latch is counted down in both cases.
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyRunning) {
            started.countDown();
        }
        assertTrue(started.await(10, TimeUnit.SECONDS));

        port = StubServer.start(0);
        // The certificate is read after start, and the trust prompt compares against it.
        X509Certificate certificate = StubServer.certificate();
        // The operator's answer in the trust dialog: the stand-in's own certificate is accepted.
        NorvivexTls.setPrompt(new NorvivexTls.TlsTrustPrompt() {
            @Override
            public boolean confirm(TlsTrustException failure) {
                return certificate.equals(failure.getServerCertificate());
            }

            @Override
            public void reportBlocked(TlsTrustException failure) {
            }
        });
        // What the login form stores for the REST side of the session (ConnectionUtil).
        Settings connection = NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
        // The port goes under key 0, the host under 1 and the stored password under 3.
        connection.putApplicationSetting(0, String.valueOf(port));
        connection.putApplicationSetting(1, HOST);
        connection.putApplicationSetting(3, PasswordCodec.fieldToStored("dispatcher1", null, null));
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    void consolesLogInGetRejectedAndSeeEachOther() throws Exception {
        // The first console uses the global service, because the REST side checked next belongs to
        // it.
        Console one = new Console(Globals.SERVICE);
        assertEquals("connected", one.login("dispatcher1", "dispatcher1"));
        assertEquals("dispatcher1", one.service.getUserManager().getCurrentUser().getName());

        // The REST side of the session gets a token, the ping period and the event stream's pings.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ConnectionPlugin.getConnectionService().addListener(new ConnectionServiceListener() {
            @Override
            public void onDataReceived(String type, String data) {
                events.add(type);
            }
        });
        // The first event type within 20 seconds must be "ping".
        assertEquals("ping", events.poll(20, TimeUnit.SECONDS));

        // Each failed login gets a new service; the three cases are a wrong password, an unknown
        // user and a second login of the user console one already holds.
        assertEquals("error 3", new Console(new NorvivexService()).login("dispatcher2", "wrong"));
        assertEquals("error 2", new Console(new NorvivexService()).login("nobody", "nobody"));
        assertEquals("error 5", new Console(new NorvivexService()).login("dispatcher1", "dispatcher1"));

        // A channel join, a notification and a logout of one console reach the other.
        Console two = new Console(new NorvivexService());
        assertEquals("connected", two.login("dispatcher2", "dispatcher2"));
        // Id and session of console one's user go into the UserState it sends.
        User me = one.service.getUserManager().getCurrentUser();
        one.service.getConnectionManager().sendMessage(MessageType.UserState, NorvivexProto.UserState.newBuilder()
                .setUserId(me.getId())
                .setSession(me.getSession())
                .setChannelId(1));
        // await drops every message before the match, so later checks only see what comes after
        // it.
        assertTrue(two.await("user 1 in channel 1"));
        // The payload is sent as UTF-8 bytes and shown as text on the receiving side.
        one.service.getServerNotificationManager().sendNotification(one.service.getUserManager().getUser(2),
                "hello", "from one".getBytes(StandardCharsets.UTF_8));
        assertTrue(two.await("notification hello from 1: from one"));
        one.service.disconnect();
        // State 0 follows the disconnect on console one itself.
        assertTrue(one.await("state 0"));
        // The other console sees the logout as that user going offline.
        assertTrue(two.await("user 1 offline"));
        two.service.disconnect();
        assertTrue(two.await("state 0"));
    }

    /** One console: its service and what the service told it, as text. */
    private static final class Console implements NorvivexService.ConnectionObserver, NorvivexService.UserObserver,
            ServerNotificationListener {
        /**
         * Package-private so the test reads the user manager and sends through it.
         */
        final NorvivexService service;
        /**
         * Filled by the observer callbacks and drained by login and await.
         */
        private final BlockingQueue<String> told = new LinkedBlockingQueue<>();

        Console(NorvivexService service) {
            this.service = service;
            // Registered in the constructor, before any login, so no event can come before the
            // listeners are in place.
            service.registerObserver(this);
            service.getServerNotificationManager().registerServerNotificationListener(this);
        }

        /** "connected" or "error N" (the reject code). */
        String login(String user, String password) throws InterruptedException {
            service.connectToServer(HOST, port, user, PasswordCodec.toWire(password, null));
            String next;
            while ((next = told.poll(20, TimeUnit.SECONDS)) != null) {
                // Messages other than "state 3" or an error are skipped; the error text is
                // returned as it stands, for example "error 3".
                if (next.equals("state 3") || next.startsWith("error")) {
                    return next.equals("state 3") ? "connected" : next;
                }
            }
            return "nothing";
        }

        /**
         * Non-matching messages are used up, so each message can match only one await call.
         */
        boolean await(String expected) throws InterruptedException {
            String next;
            while ((next = told.poll(20, TimeUnit.SECONDS)) != null) {
                if (next.equals(expected)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onConnectionStateChanged(int state) {
            told.add("state " + state);
        }

        @Override
        public void onError(int errorCode, String errorData) {
            told.add("error " + errorCode);
        }

        @Override
        public void onUserUpdated(User user) {
            // An online user is shown with its internal channel id, an offline one only by id.
            told.add(user.isOnline()
                    ? "user " + user.getId() + " in channel " + user.getInternalChannelId()
                    : "user " + user.getId() + " offline");
        }

        @Override
        public void onServerNotificationReceived(String type, HashMap<String, String> config, int actorId) {
            // The map form is added through its toString.
            told.add("notification " + type + " from " + actorId + ": " + config);
        }

        @Override
        public void onServerNotificationReceived(String type, byte[] data, int actorId) {
            // The byte form is decoded as UTF-8, the same charset the test sends.
            told.add("notification " + type + " from " + actorId + ": " + new String(data, StandardCharsets.UTF_8));
        }
    }
}
