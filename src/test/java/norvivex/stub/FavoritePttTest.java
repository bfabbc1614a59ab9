// Tests of the favourite-PTT workspace: tiles from the local settings or the user's remote file,
// pressed as the mouse does, against the stand-in server.
package norvivex.stub;

import static norvivex.stub.audio.PttVoiceTest.waitFor;
import norvivex.stub.audio.AudioJobsTest;
import norvivex.stub.audio.PttVoiceTest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import com.google.gson.Gson;

import de.vontis.vontis.NorvivexProto;

import javafx.application.Platform;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import javafx.scene.control.Button;
import javafx.stage.Window;
import norvivex.plugins.favorite_ptt.view.configurator.FavoritePttConfiguratorDialog;

import org.apache.commons.codec.digest.DigestUtils;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDC;
import norvivex.service.ConnectionSettings;
import norvivex.model.User;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.favorite_ptt.FavoritePtt;
import norvivex.plugins.favorite_ptt.FavoritePttPlugin;
import norvivex.plugins.favorite_ptt.settings.FtpFileTools;
import norvivex.plugins.favorite_ptt.settings.TRFVCEntity;
import norvivex.plugins.favorite_ptt.view.workspace.simple.FavoritePttViewController;
import norvivex.plugins.favorite_ptt.view.workspace.simple.SimpleFpttButton;
import norvivex.service.MessageType;
import norvivex.service.NorvivexService;
import norvivex.service.connection.ConnectionServiceListener;

/**
 * All tests share one login, the second console and the controller, and each test replaces the
 * tile list through load. Test 1 leaves afvc at "0" and clears trfvc, and test 2 sets trfvc and
 * clears it again.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FavoritePttTest {
    /**
     * This is the application's own service, Globals.SERVICE. `other` is a second login that is
     * used to talk in channels.
     */
    private static NorvivexService me;
    private static NorvivexService other;
    private static FavoritePttViewController controller;

    @BeforeAll
    static void logIn() throws Exception {
        PttVoiceTest.startStandIns();
        // The editor is the only window here: closing it must not end the toolkit.
        Platform.setImplicitExit(false);
        me = Globals.SERVICE;
        // The stored password of the login screen, which the server session (REST) logs in with.
        NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class).putApplicationSetting(3, "\t" + DigestUtils.sha256Hex("dispatcher1"));
        AudioJobsTest.connect(me, "dispatcher1");
        java.util.function.BooleanSupplier session = () -> StubServer.running().isValidToken(ConnectionPlugin.getConnectionService().getToken());
        // A second waitFor gives the session more time when the first one times out.
        assertTrue(waitFor(session) || waitFor(session), "server session up");
        // The second login renews the shared server session, which loads the tiles again: the
        // tests start once its event stream serves pings again.
        AtomicInteger pings = new AtomicInteger();
        // The listener is added before the second login, so no ping from the renewed stream can be
        // missed.
        ConnectionPlugin.getConnectionService().addListener(new ConnectionServiceListener() {
            @Override
            public void onDataReceived(String type, String data) {
                if (type.equals("ping")) {
                    pings.incrementAndGet();
                }
            }
        });
        other = PttVoiceTest.login("dispatcher2");
        // Requires two pings and a valid token, because pings from the stream before the renewal
        // may already be counted.
        norvivex.dc.core.AppDriver.waitUntil(() -> pings.get() >= 2 && session.getAsBoolean(), 40);
        controller = me.getPluginManager().getPlugin(FavoritePttPlugin.class).getViewController();
    }

    @AfterAll
    static void logOut() throws InterruptedException {
        me.disconnect();
        other.disconnect();
        assertTrue(waitFor(() -> me.getServiceState() == NorvivexService.STATE_DISCONNECTED));
        PttVoiceTest.stopStandIns();
    }

    /**
     * Order follows the id. page becomes parentTileIndex: null puts the tile on the first page,
     * and 2 puts it under the INNER_PAGE tile with order 2, as "Ops" sits under "More" in test 2.
     */
    static FavoritePtt tile(int id, String name, FavoritePtt.Type type, int channelId, Integer page) {
        FavoritePtt f = new FavoritePtt();
        f.setId(id);
        f.setName(name);
        f.setType(type);
        f.setChannelId(channelId);
        f.setOrder(id);
        f.setParentTileIndex(page);
        return f;
    }

    /**
     * Waits on getFavoritePtts, which counts tiles on every page, rather than getTiles, which
     * counts only the visible ones (4 against 3 in test 2). The final empty onFx lets anything
     * that load queued on the FX thread run first.
     */
    static void load(List<FavoritePtt> tiles) throws Exception {
        onFx(() -> controller.getSettings().set(tiles));
        onFx(controller::load);
        assertTrue(waitFor(() -> controller.getFavoritePtts().size() == tiles.size()), "tiles loaded");
        onFx(() -> { });
    }

    /**
     * Polls the visible tiles by name until one appears; the assertion fails with "<name> shown"
     * once waitFor gives up.
     */
    static SimpleFpttButton shown(String name) throws Exception {
        AtomicReference<SimpleFpttButton> found = new AtomicReference<>();
        assertTrue(waitFor(() -> {
            controller.getTiles().stream().filter(t -> name.equals(t.getName())).findFirst().ifPresent(found::set);
            return found.get() != null;
        }), name + " shown");
        return found.get();
    }

    static void mouse(SimpleFpttButton tile, javafx.event.EventType<MouseEvent> type) throws Exception {
        mouse(tile, type, MouseButton.PRIMARY);
    }

    /**
     * The event always has primaryButtonDown set, even when it is sent as a secondary press.
     */
    static void mouse(SimpleFpttButton tile, javafx.event.EventType<MouseEvent> type, MouseButton button) throws Exception {
        onFx(() -> tile.fireEvent(new MouseEvent(type, 5, 5, 5, 5, button, 1,
                false, false, false, false, true, false, false, false, false, false, null)));
    }

    /**
     * Posts the runnable to the FX thread and blocks for up to 10 s. Counting down in finally
     * releases the caller even if the runnable throws, but the exception does not reach the
     * caller.
     */
    static void onFx(Runnable runnable) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                runnable.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Clicks the editor's button with that text. */
    static void click(String text) throws Exception {
        // Matches the exact button text in every showing window. When nothing matches, nothing
        // happens, so callers check the effect afterwards.
        onFx(() -> Window.getWindows().stream().filter(Window::isShowing)
                .flatMap(w -> w.getScene().getRoot().lookupAll(".button").stream())
                .filter(n -> n instanceof Button b && text.equals(b.getText())).findFirst()
                .ifPresent(n -> ((Button) n).fire()));
    }

    @Test
    @Order(1)
    void editorCreatesEditsRemovesSavesAndUploads() throws Exception {
        // Starts from an empty list. edit with a new FavoritePtt opens the configurator for
        // creating a tile.
        load(List.of());
        User current = me.getUserManager().getCurrentUser();
        onFx(() -> controller.edit(new FavoritePtt()));
        FavoritePttConfiguratorDialog editor = controller.getConfigurator();
        onFx(() -> {
            editor.setName("Ops desk");
            editor.setType(FavoritePtt.Type.STATIC);
            editor.setChannelId(2);
        });
        // The button text comes from the plugin's resources, so it matches whatever the running
        // application shows.
        click(FavoritePttPlugin.getResourceByName("create"));
        assertEquals(2, shown("Ops desk").getChannelId());
        // Application setting 0 holds the local tile list, so finding the name in it shows that
        // the tile was saved.
        assertTrue(controller.getSettings().getApplicationSetting(0).contains("Ops desk"), "saved locally");

        // Edited (right click), then saved and uploaded: the user may (afvc 1).
        current.putConfig("afvc", "1");
        // A secondary-button press on a tile opens the editor on that tile.
        mouse(shown("Ops desk"), MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY);
        onFx(() -> controller.getConfigurator().setName("Ops desk 2"));
        click(FavoritePttPlugin.getResourceByName("save"));
        shown("Ops desk 2");
        // The current user's trfvc receives the uploaded file's id, so it changing from empty
        // proves the upload happened.
        assertTrue(waitFor(() -> !current.getConfigOrDefault("trfvc", "").isEmpty()), "uploaded");

        // Removed, and uploaded again.
        String edited = current.getConfigOrDefault("trfvc", "");
        mouse(shown("Ops desk 2"), MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY);
        click(FavoritePttPlugin.getResourceByName("remove"));
        // trfvc has to change from the edited value, which proves the removal was uploaded again.
        assertTrue(waitFor(() -> controller.getTiles().isEmpty() && !edited.equals(current.getConfigOrDefault("trfvc", ""))), "removed");

        // Without the edit right (a remote file, afvc 0) the editor does not open.
        current.putConfig("afvc", "0");
        // With afvc 0, edit must not create a configurator, so the configurator is compared by
        // identity with the previous one.
        FavoritePttConfiguratorDialog last = controller.getConfigurator();
        onFx(() -> controller.edit(new FavoritePtt()));
        assertSame(last, controller.getConfigurator(), "no editor opened");
        // Clears trfvc so test 2 starts without a remote file.
        current.putConfig("trfvc", "");
    }

    @Test
    @Order(2)
    void tilesLoadShowTheirChannelTalkListenAndOpenPages() throws Exception {
        // From the user's remote file (trfvc) on the server.
        String json = new Gson().toJson(new TRFVCEntity(List.of(tile(7, "Remote", FavoritePtt.Type.STATIC, 2, null)), "test", "now"));
        AtomicReference<String> fileId = new AtomicReference<>();
        // The success callback stores the file id, and errors are ignored, so a failed upload
        // shows up as the wait below timing out.
        FtpFileTools.uploadFile(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
                (error, id) -> fileId.set(id), error -> { }, ConnectionPlugin.getConnectionService());
        assertTrue(waitFor(() -> fileId.get() != null), "stored on the server");
        User current = me.getUserManager().getCurrentUser();
        // Setting trfvc alone does not reload the tiles. The next step ends the event streams for
        // this token, the app reconnects, and the remote file is loaded.
        current.putConfig("trfvc", fileId.get());
        // Loaded once the server session is up, here again after a reconnect of its event stream.
        StubServer.running().endStreams(ConnectionPlugin.getConnectionService().getToken());
        assertEquals(2, shown("Remote").getChannelId());
        // Clears the remote file again so the local settings drive the tiles from here on.
        current.putConfig("trfvc", "");

        // From the local settings.
        FavoritePtt listen = tile(4, "Listen ops", FavoritePtt.Type.CHANNEL_LISTEN, 0, null);
        // Channel 2 is Operations, the channel the listen tile switches on and off.
        listen.setListenChannels(List.of(2));
        // "Ops" is on page 2, under "More", so only three of the four tiles are visible on the
        // first page.
        load(List.of(tile(1, "Dispatch", FavoritePtt.Type.STATIC, 1, null),
                tile(2, "More", FavoritePtt.Type.INNER_PAGE, 0, null),
                tile(3, "Ops", FavoritePtt.Type.STATIC, 2, 2), listen));
        assertEquals(3, controller.getTiles().size(), "the first page holds three tiles");

        // STATIC: pressed, the console joins its channel and talks; released, it stops.
        SimpleFpttButton dispatch = shown("Dispatch");
        // Pressing joins the tile's channel and requests the PTT; releasing the tile drops it.
        mouse(dispatch, MouseEvent.MOUSE_PRESSED);
        assertTrue(waitFor(() -> me.getUserManager().getCurrentChannelId() == 1), "joined the tile's channel");
        assertTrue(waitFor(() -> me.getPttManager().getPtt().isGranted()), "talking in it");
        mouse(dispatch, MouseEvent.MOUSE_RELEASED);
        assertTrue(waitFor(() -> !me.getPttManager().getPtt().isGranted()));

        // Its channel's status and talker are shown on the tile.
        StubServer.running().command("cs-set 1 1");
        // The server's cs-set command changes channel 1's status, and the tile is expected to show
        // it as this text.
        assertTrue(waitFor(() -> "On scene".equals(dispatch.getChannelStatus())), "status: " + dispatch.getChannelStatus());
        User two = other.getUserManager().getCurrentUser();
        // The second console moves itself into channel 1 by sending its own UserState with its
        // session and the target channel.
        other.getConnectionManager().sendMessage(MessageType.UserState, NorvivexProto.UserState.newBuilder()
                .setUserId(two.getId()).setSession(two.getSession()).setChannelId(1));
        assertTrue(waitFor(() -> other.getUserManager().getCurrentChannelId() == 1));
        other.getPttManager().requestOrTogglePtt(true, false);
        // The tile shows the name of whoever is talking in its channel.
        assertTrue(waitFor(() -> "dispatcher2".equals(dispatch.getWhoTalking())), "talker: " + dispatch.getWhoTalking());
        other.getPttManager().requestOrTogglePtt(false, false);

        // CHANNEL_LISTEN switches listening to its channels on and off.
        SimpleFpttButton listenTile = shown("Listen ops");
        mouse(listenTile, MouseEvent.MOUSE_PRESSED);
        assertTrue(waitFor(listenTile::isActive), "listening to Operations");
        // A second press on the listen tile switches listening off again.
        mouse(listenTile, MouseEvent.MOUSE_PRESSED);
        assertTrue(waitFor(() -> !listenTile.isActive()), "listening stopped");

        // INNER_PAGE opens its page; back returns.
        mouse(shown("More"), MouseEvent.MOUSE_PRESSED);
        assertEquals("Ops", shown("Ops").getName());
        // The inner page shows only its one tile.
        assertEquals(1, controller.getTiles().size());
        // closePage returns to the first page, where "Dispatch" is visible again.
        onFx(controller::closePage);
        shown("Dispatch");
    }

    @Test
    @Order(3)
    void dynamicAndPtvTilesCallTheirTargetUsersAndTheEmergencyTileRaisesIt() throws Exception {
        StubServer server = StubServer.running();
        // Giving field-unit-2 the workgroup Patrol makes it the target of the BY_WORKGROUP:Patrol
        // alias below.
        server.command("field-config field-unit-2 workgroup=Patrol");
        FavoritePtt byWorkgroup = tile(11, "Patrol call", FavoritePtt.Type.DYNAMIC, 0, null);
        byWorkgroup.setUserAlias("BY_WORKGROUP:Patrol");
        FavoritePtt byAlias = tile(12, "Worker video", FavoritePtt.Type.PTV, 0, null);
        byAlias.setUserAlias("BY_ALIAS:Lone worker 1");
        load(List.of(byWorkgroup, byAlias, tile(13, "SOS", FavoritePtt.Type.EMERGENCY, 0, null)));
        // The DYNAMIC tile resolves its target from the users the app knows, so the test waits
        // until the app sees the workgroup on user 51.
        assertTrue(waitFor(() -> me.getUserManager().getUser(51) != null
                && "Patrol".equals(me.getUserManager().getUser(51).getConfigOrDefault("workgroup", ""))));

        StubData.Channel patrol = call(server, "Patrol call", "field-unit-2");
        StubData.Channel video = call(server, "Worker video", "lone-worker-1");
        // The server marks the channel created by the PTV tile with ptv "1".
        assertEquals("1", video.config.get("ptv"));
        // Pressed again while its call exists, a tile talks in that call.
        call(server, "Patrol call", "field-unit-2");
        // The second press reused the existing call: there are still exactly these two temporary
        // channels, in this order.
        assertEquals(List.of(patrol, video), server.data.channels.stream().filter(c -> c.temporary).toList());

        // The last call joined was the patrol call, so the emergency tile raises the emergency
        // there.
        mouse(shown("SOS"), MouseEvent.MOUSE_PRESSED);
        assertTrue(waitFor(() -> "1".equals(patrol.config.get("emergency"))), "emergency raised in the call");
        mouse(shown("SOS"), MouseEvent.MOUSE_RELEASED);
    }

    /** Presses the tile until the console talks in its call with that user, then releases it. */
    private static StubData.Channel call(StubServer server, String name, String user) throws Exception {
        // Finds the server channel named after the tile, then waits until both the target user and
        // the console are in it and the PTT is granted. It returns that server channel so the
        // caller can check its flags and whether it was reused.
        SimpleFpttButton tile = shown(name);
        mouse(tile, MouseEvent.MOUSE_PRESSED);
        StubData.User target = server.data.userByName(user);
        AtomicReference<StubData.Channel> call = new AtomicReference<>();
        assertTrue(waitFor(() -> {
            server.data.channels.stream().filter(c -> name.equals(c.name)).findFirst().ifPresent(call::set);
            return call.get() != null && target.channelId == call.get().id
                    && me.getUserManager().getCurrentChannelId() == call.get().id;
        }), name + " calls " + user);
        assertTrue(waitFor(() -> me.getPttManager().getPtt().isGranted()), "talking in " + name);
        mouse(tile, MouseEvent.MOUSE_RELEASED);
        assertTrue(waitFor(() -> !me.getPttManager().getPtt().isGranted()));
        return call.get();
    }
}
