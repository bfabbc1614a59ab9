// The session jobs of the console (login, errors, channel join, event stream, reconnect, log out),
// run by the real application against the stand-in for the dispatcher server started here.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.click;
import static norvivex.dc.core.AppDriver.lookupInWindows;
import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import de.vontis.vontis.NorvivexProto;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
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
import norvivex.dc.ptt.PttComponent;
import norvivex.dc.window.settings.SettingsTreeView;
import norvivex.dc.window.settings.SettingsView;
import norvivex.dc.window.settings.ShortcutSettingsPresenter;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.sip_bridge.view.SipBridgeSettingsPresenter;
import norvivex.dc.core.AppDriver;
import norvivex.dc.login.PasswordCodec;
import norvivex.kotlin.utils.custom.cells.treecells.ChannelItemForTreeView;
import norvivex.kotlin.utils.custom.cells.treecells.ChannelUserListView;
import norvivex.kotlin.utils.custom.controls.userpanel.UserPanelView;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.profiles.ProfileEntry;
import norvivex.profiles.ProfileManager;
import norvivex.security.tls.NorvivexTls;
import norvivex.security.tls.TlsTrustException;
import norvivex.security.tls.TlsTrustFailure;
import norvivex.service.MessageType;
import norvivex.service.NorvivexConnection;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;

/**
 * One application run (started with -u/-p/-s/-sp -al) through the session jobs in order; the log
 * out, which ends the JVM, runs in a child JVM ({@link LogoutDriver}).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionJobsTest {
    /**
     * Loopback address the application connects to, and the host name under which the certificate
     * approved in the first test is pinned; the last test checks that another name for the same
     * server gets no such trust.
     */
    private static final String HOST = "127.0.0.1";
    private static final String TOKEN_REQUEST = "POST /api/auth/token";
    private static final String EVENT_STREAM = "GET /actions/events/subscribe/sse";

    /**
     * Created once for the whole class, because it is static, and passed to the application after
     * -hd, so profiles and pins from this run stay in a fresh directory.
     */
    @TempDir
    static Path home;
    private static int port;
    /**
     * Set by the first test once the main window is up; the event stream test measures its 25 s
     * window from this moment.
     */
    private static long loggedInAt;

    @BeforeAll
    static void startStandInAndApplication() throws Exception {
        port = StubServer.start(0);
        String[] args = {"-hd", home.toString(), "-u", "dispatcher1", "-p", "dispatcher1",
                "-s", HOST, "-sp", String.valueOf(port), "-al"};
        AppDriver.start(args);
        // Only waits for the stage; the login itself, with its trust dialog, is left to the first
        // test.
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    @Order(1)
    void autoLoginAsksToTrustTheCertificateAndOpensTheMainWindow() throws Exception {
        // pressInDialog returns false until a dialog is showing, so the wait polls until the
        // certificate question appears and then accepts it with the OK button.
        waitUntil(() -> onFx(() -> pressInDialog(ButtonBar.ButtonData.OK_DONE)), 60);
        awaitMainWindow();
        loggedInAt = System.currentTimeMillis();
        // The plugins start on a server session that is up: none of their first requests is refused
        // and the login asks for one token.
        Thread.sleep(3_000);
        assertEquals(List.of(), StubServer.running().refused);
        // The received log is the failure message, so a second token request shows what preceded
        // it.
        assertEquals(1, count(TOKEN_REQUEST), received().toString());

        // Accepting the dialog must have stored a pin for the host, which later logins rely on to
        // skip the question.
        assertNotNull(NorvivexTls.pinStore().find(HOST));
        assertEquals("dispatcher1", onFx(() -> ((UserPanelView) mainScene().lookup(".user-panel-view"))
                .getTargetUser().getName()));
        List<String> tree = onFx(SessionJobsTest::channelTree);
        // Only the first four rows are compared, and subList throws if fewer are shown; two spaces
        // per depth mean the logged-in user sits in Root beside the two channels.
        assertEquals(List.of("Root", "  dispatcher1", "  Dispatch", "  Operations"), tree.subList(0, 4), tree.toString());
        // The saved profile is found by the hash of user, host and port, the same inputs the login
        // used.
        String hash = ProfileEntry.computeHash("dispatcher1", HOST, String.valueOf(port));
        assertTrue(ProfileManager.getInstance().getProfiles().stream().anyMatch(p -> p.getHash().equals(hash)));
    }

    @Test
    @Order(2)
    void clickingAChannelInTheTreeMovesTheUserThere() throws Exception {
        // Every row whose channel is named Dispatch is clicked, not only the first; rows without a
        // channel item are skipped.
        onFx(() -> {
            for (Node node : mainScene().getRoot().lookupAll(".channel-tree-row")) {
                ChannelItemForTreeView row = (ChannelItemForTreeView) node;
                if (row.getCurrentChannelItem() != null && row.getCurrentChannelItem().getChannel().getName().equals("Dispatch")) {
                    click(row);
                }
            }
            return null;
        });
        waitUntil(() -> StubServer.running().data.userByName("dispatcher1").channelId == 1, 20);
        // Then the client tree: the user's row, now at depth 2 with four spaces, must come right
        // after the Dispatch row, as in Root, Dispatch, then the indented user.
        waitUntil(() -> onFx(() -> channelTree().indexOf("    dispatcher1") == channelTree().indexOf("  Dispatch") + 1), 20);
    }

    @Test
    @Order(3)
    void userMenuSettingsOpensTheSettingsWithThePagesOfferedWhileConnected() throws Exception {
        // The pages checked below are those offered while connected, so the test first waits for
        // the connection service to report a connection.
        waitUntil(() -> ConnectionPlugin.getConnectionService().isConnected(), 20);
        onFx(() -> {
            click(((UserPanelView) mainScene().lookup(".user-panel-view")).getSettBt());
            return null;
        });
        waitUntil(() -> onFx(() -> lookupInWindows("#settingView") != null), 30);
        List<Class<?>> pages = onFx(() -> {
            // The settings view keeps its page tree in the left slot; only the top-level entries
            // are read, by the class of each presenter.
            SettingsTreeView tree = (SettingsTreeView) ((SettingsView) lookupInWindows("#settingView")).getLeft();
            List<Class<?>> presenters = new ArrayList<>();
            tree.getRoot().getChildren().forEach(item -> presenters.add(item.getValue().getSettingsPresenter().getClass()));
            return presenters;
        });
        assertTrue(pages.contains(ShortcutSettingsPresenter.class), pages.toString());
        assertTrue(pages.contains(SipBridgeSettingsPresenter.class), pages.toString());
        onFx(() -> {
            Window window = lookupInWindows("#settingView").getScene().getWindow();
            // A close request is fired at the window, as its close button would do, so the
            // window's own close handling runs rather than a bare hide.
            window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        // Waiting for the view to be gone keeps later lookups in all windows from finding a
        // leftover settings window.
        waitUntil(() -> onFx(() -> lookupInWindows("#settingView") == null), 30);
    }

    @Test
    @Order(4)
    void aTalkInTheChannelShowsOnThePttBarOverItsNotGrantedStyle() throws Exception {
        PttComponent bar = MainWindowController.getInstance().getPttComponent();
        // The talk as the talking-user plugin reports it; the bar is at rest (not granted) meanwhile.
        User talker = Globals.SERVICE.getUserManager().getCurrentUser();
        Channel channel = talker.getChannel();
        onFx(() -> {
            // Channel and talker go in the first and third arguments to start the talk; the call
            // at the end moves them to the second and fourth to end it.
            bar.onTalkingUserChanged(channel, null, talker, null);
            return null;
        });
        // The green fill set on the button must show while the bar is in its not-granted state.
        waitUntil(() -> onFx(() -> bar.uiPttButton.getBackground() != null
                && bar.uiPttButton.getBackground().getFills().getFirst().getFill().equals(Color.web("#3c9a5f"))), 10);
        // Both the rejected and granted style classes are on the button at once, and the fill
        // checked above still shows over them.
        assertTrue(onFx(() -> bar.uiPttButton.getStyleClass().containsAll(List.of("ptt_rejected", "ptt_granted"))));
        onFx(() -> {
            // Ending the talk leaves the bar at rest for the later tests.
            bar.onTalkingUserChanged(null, channel, null, talker);
            return null;
        });
    }

    @Test
    @Order(5)
    void eventStreamPingsKeepTheWatchdogQuietAndALostStreamIsReopened() throws Exception {
        ConnectionService connectionService = ConnectionPlugin.getConnectionService();
        AtomicInteger pings = new AtomicInteger();
        // The listener stays registered for the rest of the run and counts only data of type ping.
        connectionService.addListener(new ConnectionServiceListener() {
            @Override
            public void onDataReceived(String type, String data) {
                if (type.equals("ping")) {
                    pings.incrementAndGet();
                }
            }
        });
        assertEquals(Integer.parseInt(StubServer.running().setting("ping_period")), connectionService.getPingPeriod());
        // Counted once the stream serves pings.
        waitUntil(() -> pings.get() > 0, 20);
        // Snapshots taken after the first ping, so any reconnect during the wait would raise one
        // of them.
        long tokens = count(TOKEN_REQUEST);
        long streams = count(EVENT_STREAM);
        // The watchdog would reconnect 19 s after the last ping it saw; 25 s after login it has not.
        long wait = Math.max(loggedInAt + 25_000 - System.currentTimeMillis(), 10_000);
        Thread.sleep(wait);
        assertTrue(pings.get() >= 3, "pings: " + pings);
        // Unchanged token and stream counts show that the watchdog did not reconnect while pings
        // kept arriving.
        assertEquals(tokens, count(TOKEN_REQUEST), received().toString());
        assertEquals(streams, count(EVENT_STREAM), received().toString());
        assertTrue(received().contains("GET /api/settings/general/ping_period"));

        // The stand-in ends the event stream only: the reconnect ladder authorises again and reopens it.
        StubServer.running().endStreams(connectionService.getToken());
        // Exactly one new token and one new stream: one authorisation, then one reopened stream.
        waitUntil(() -> count(TOKEN_REQUEST) == tokens + 1 && count(EVENT_STREAM) == streams + 1, 20);
        // A ping after the reopen shows the new stream really delivers events.
        int before = pings.get();
        waitUntil(() -> pings.get() > before, 20);
        assertTrue(Globals.SERVICE.isConnected());
    }

    @Test
    @Order(6)
    void standInRestartReturnsToTheLoginScreenWithoutLoggingInAgain() throws Exception {
        StubServer.stop();
        // Service state 0 together with the login scene is the disconnected state that later login
        // helpers also wait for.
        waitUntil(() -> onFx(() -> Globals.SERVICE.getServiceState() == 0 && loginScene() != null), 30);
        // Restarted on the same port so the application could reach it again, yet it must not log
        // in.
        StubServer.start(port);
        // The start options log in once per run: the console stays on the login screen.
        Thread.sleep(5_000);
        assertTrue(onFx(() -> loginScene() != null));
        assertEquals(0, Globals.SERVICE.getServiceState());
    }

    @Test
    @Order(7)
    void loginErrorsAreShownOnTheLoginScreenAndTheLoginThenSucceedsWithoutTrustPrompt() throws Exception {
        // Failed logins must not add profiles; the count is compared after the failing attempts
        // below.
        int profiles = ProfileManager.getInstance().getProfiles().size();
        // Messages are read from the application's bundle, so the check holds for whatever
        // language it loaded.
        assertEquals(Globals.mBundle.getString("login_invalid_username"), loginError("nobody", "nobody"));
        assertEquals(Globals.mBundle.getString("login_wrong_password"), loginError("dispatcher2", "wrong"));

        NorvivexConnection holder = new NorvivexConnection();
        holder.open(HOST, port, new NorvivexConnection.Listener() {
            @Override
            public void onFrame(norvivex.service.MessageFraming.Frame frame) {
            }

            @Override
            public void onClosed(Exception cause) {
            }
        });
        holder.send(MessageType.Authenticate, NorvivexProto.Authenticate.newBuilder()
                .setUsername("operator").setPassword(PasswordCodec.toWire("operator", null)).build().toByteArray());
        waitUntil(() -> StubServer.running().data.userByName("operator").link != null, 20);
        assertEquals(Globals.mBundle.getString("login_username_in_use"), loginError("operator", "operator"));
        holder.close();

        StubServer.stop();
        String serverDown = loginError("dispatcher1", "dispatcher1");
        assertEquals(Globals.SERVICE.getLastErrorReason(), serverDown);
        assertTrue(serverDown.contains("refused"), serverDown);
        assertEquals(profiles, ProfileManager.getInstance().getProfiles().size());

        StubServer.start(port);
        // Restarted on the same port, the login reaches the same certificate that was pinned in
        // the first test.
        typeAndLogIn("dispatcher1", "dispatcher1");
        waitUntil(() -> {
            // Each poll cancels any dialog that shows up and then fails, because a known pinned
            // certificate must not be asked about again.
            assertFalse(onFx(() -> pressInDialog(ButtonBar.ButtonData.CANCEL_CLOSE)), "the pinned certificate was asked about again");
            return Globals.SERVICE.isConnected() && onFx(() -> mainScene() != null);
        }, 30);
    }

    @Test
    @Order(8)
    void logOutAsksToCloseThenEndsTheSessionOnTheServerAndTheProgram(@TempDir Path childHome) throws Exception {
        // The received log keeps growing over the run, so only requests after this index belong to
        // the child's session.
        int from = received().size();
        Process app = AppDriver.startJvm(List.of(), LogoutDriver.class, childHome.toString(), String.valueOf(port));
        StringBuilder output = new StringBuilder();
        // Waits up to 150 for the child to exit and collects its output for the checks and failure
        // messages.
        int exitCode = AppDriver.exitCode(app, 150, output);
        assertTrue(output.toString().contains("close dialog shown"), output.toString());
        assertEquals(0, exitCode, output.toString());
        List<String> after = received().subList(from, received().size());
        // lastIndexOf picks the final disconnect and token removal; the token must be removed
        // after the disconnect.
        int disconnect = after.lastIndexOf("POST /actions/disconnect");
        int removeToken = after.lastIndexOf("DELETE /api/auth/token");
        assertTrue(disconnect >= 0 && removeToken > disconnect, after.toString());
    }

    @Test
    @Order(9)
    void enterInTheTrustQuestionDoesNotTrustTheServer() throws Exception {
        // A certificate not yet trusted for this host, as a refused handshake hands it over.
        TlsTrustException failure = new TlsTrustException(TlsTrustFailure.UNTRUSTED_ISSUER, "unseen.invalid", port,
                new X509Certificate[] {StubServer.certificate()}, null, new CertificateException("self-signed"));
        // The question is asked from a pool thread, so the FX thread stays free to show the dialog
        // and take the key events.
        CompletableFuture<Boolean> trusted = CompletableFuture.supplyAsync(() -> NorvivexTls.confirmAndPin(failure));
        waitUntil(() -> onFx(() -> {
            // The window list is copied before iterating, because firing events may change it.
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
                    Scene scene = window.getScene();
                    // Enter goes to the focused control, as a user's key press would, or to the
                    // dialog root when nothing has focus.
                    Node target = scene.getFocusOwner() != null ? scene.getFocusOwner() : scene.getRoot();
                    // Both pressed and released are fired, so a handler on either event sees a
                    // full key stroke.
                    for (var type : List.of(KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED)) {
                        Event.fireEvent(target, new KeyEvent(type, "", "", KeyCode.ENTER, false, false, false, false));
                    }
                    return true;
                }
            }
            return false;
        }), 30);
        // The answer must be false within 10 s: Enter must not confirm the trust question.
        assertFalse(trusted.get(10, TimeUnit.SECONDS), "Enter trusted the server");
        assertNull(NorvivexTls.pinStore().find("unseen.invalid"));
    }

    @Test
    @Order(10)
    void aKeyTrustedForTheServerIsNotTrustedUnderAnotherNameOfIt() throws Exception {
        // The stand-in's certificate also names localhost, for which nothing was approved.
        try (javax.net.ssl.SSLSocket socket = NorvivexTls.createSocket("localhost", port)) {
            assertThrows(javax.net.ssl.SSLException.class, socket::startHandshake);
        }
        // The failed handshake must not have pinned the certificate under the other name either.
        assertNull(NorvivexTls.pinStore().find("localhost"));
    }

    // ------------------------------------------------------------------ helpers

    private static void awaitMainWindow() throws Exception {
        // Connected alone is not enough: the main scene must show a channel tree that already has
        // items.
        waitUntil(() -> Globals.SERVICE.isConnected() && onFx(() -> mainScene() != null
                && mainScene().lookup(".channel-tree") != null
                && !((ChannelUserListView) mainScene().lookup(".channel-tree")).getItems().isEmpty()), 60);
    }

    private static Scene mainScene() {
        Scene scene = Globals.APP.getStage().getScene();
        // Null while the stage shows another scene; the user panel marks the main scene.
        return scene != null && scene.lookup(".user-panel-view") != null ? scene : null;
    }

    private static Scene loginScene() {
        Scene scene = Globals.APP.getStage().getScene();
        // The username field marks the login scene; null otherwise.
        return scene != null && scene.lookup("#mUsername") != null ? scene : null;
    }

    /** The tree as text: channels and users, indented two spaces per level (FX thread). */
    private static List<String> channelTree() {
        // Items that are neither channel nor user rows are left out; depth 0 gets no indent.
        List<String> rows = new ArrayList<>();
        for (ChannelUserListView.Item item : ((ChannelUserListView) mainScene().lookup(".channel-tree")).getItems()) {
            if (item instanceof ChannelUserListView.ChannelItem channel) {
                rows.add("  ".repeat(channel.getDepth()) + channel.getChannel().getName());
            } else if (item instanceof ChannelUserListView.UserItem user) {
                rows.add("  ".repeat(user.getDepth()) + user.getUser().getName());
            }
        }
        return rows;
    }

    /** Presses the button of that kind in an open dialog; false when no dialog is open (FX thread). */
    private static boolean pressInDialog(ButtonBar.ButtonData data) {
        // Copied so a button firing that closes a window cannot disturb the iteration; only the
        // first showing dialog is pressed.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                pane.getButtonTypes().stream()
                        .filter(type -> type.getButtonData() == data)
                        .map(type -> (Button) pane.lookupButton(type))
                        .findFirst().orElseThrow().fire();
                return true;
            }
        }
        return false;
    }

    private static void typeAndLogIn(String user, String password) throws Exception {
        // Typing waits for the disconnected state and the login screen, so each attempt starts
        // after the previous one has ended.
        waitUntil(() -> Globals.SERVICE.getServiceState() == 0 && onFx(() -> loginScene() != null), 30);
        onFx(() -> {
            ((TextField) loginScene().lookup("#mUsername")).setText(user);
            ((TextField) loginScene().lookup("#mPassword")).setText(password);
            ((Button) loginScene().lookup("#loginButton")).fire();
            return null;
        });
    }

    /**
     * Logs in with a login the stand-in refuses and returns the message the login screen shows;
     * the console stays on the login screen and disconnected.
     */
    private static String loginError(String user, String password) throws Exception {
        // Clearing the label first keeps a message from an earlier attempt from ending the wait
        // below at once.
        onFx(() -> {
            ((Label) loginScene().lookup("#lblError")).setText("");
            return null;
        });
        typeAndLogIn(user, password);
        waitUntil(() -> onFx(() -> !((Label) loginScene().lookup("#lblError")).getText().isEmpty()), 30);
        // After the message shows, the helper also waits for the disconnected state, so the next
        // attempt is not typed while this one is still ending.
        waitUntil(() -> Globals.SERVICE.getServiceState() == 0, 30);
        assertTrue(onFx(() -> loginScene() != null));
        return onFx(() -> ((Label) loginScene().lookup("#lblError")).getText());
    }

    private static List<String> received() {
        return Collections.unmodifiableList(new ArrayList<>(StubServer.running().received));
    }

    private static long count(String request) {
        // Counts exact matches of the whole request line, so other paths with the same prefix are
        // not counted.
        return received().stream().filter(request::equals).count();
    }
}
