// The SIP/TETRA/LXR tiles of the favourite-PTT workspace, pressed in the real application against
// the stand-in's TETRA bridge and LXR gate (stubs/).
package norvivex.stub;

import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norvivex.Globals;
import norvivex.dc.MainWindowController;
import norvivex.dc.core.AppDriver;
import norvivex.plugins.favorite_ptt.FavoritePtt;
import norvivex.plugins.favorite_ptt.FavoritePttPlugin;
import norvivex.plugins.favorite_ptt.view.workspace.simple.FavoritePttViewController;
import norvivex.plugins.favorite_ptt.view.workspace.simple.SimpleFpttButton;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.model.AddressingMode;

/**
 * Logs in as dispatcher1 and shows two tiles built in code, a TETRA call and an LXR call. The
 * single test presses them by index, so the order set in setup (0 TETRA, 1 LXR) must stay as it
 * is.
 */
class FavoriteCallTilesTest {
    @TempDir
    static Path home;
    private static StubServer server;
    private static FavoritePttViewController controller;

    @BeforeAll
    static void startStandInAndApplication() throws Exception {
        // Port 0 lets the server choose a free port, which is then passed to the application.
        int port = StubServer.start(0);
        server = StubServer.running();
        AppDriver.start("-hd", home.toString(), "-u", "dispatcher1", "-p", "dispatcher1",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        waitUntil(() -> onFx(FavoriteCallTilesTest::trustCertificate), 60);
        // Setup also waits for the SIP bridge plugin to report active, so the TETRA tile is never
        // pressed before the bridge is up.
        waitUntil(() -> MainWindowController.getInstance() != null
                && MainWindowController.getInstance().getPttComponent() != null
                && Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class).isSipActive(), 60);
        controller = Globals.SERVICE.getPluginManager().getPlugin(FavoritePttPlugin.class).getViewController();
        FavoritePtt tetra = tile(1, "Radio", FavoritePtt.Type.TETRA_CALL);
        // After the TETRA tile is pressed, the test looks for the server user named "4711" in the
        // dispatcher's channel.
        tetra.setSipResource("04711");
        tetra.setAddressingMode(AddressingMode.TETRA);
        FavoritePtt lxr = tile(2, "Gate", FavoritePtt.Type.LXR_CALL);
        lxr.setLxrGate("lxr-gate");
        lxr.setLxrResource("12345");
        // On the FX thread, the settings are replaced first and then load reads them to build the
        // tiles.
        onFx(() -> {
            controller.getSettings().set(List.of(tetra, lxr));
            controller.load();
            return null;
        });
        waitUntil(() -> onFx(() -> controller.getTiles().size() == 2), 10);
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    /**
     * Only id, name and type are set here; the caller fills in the call target.
     */
    private static FavoritePtt tile(int id, String name, FavoritePtt.Type type) {
        FavoritePtt f = new FavoritePtt();
        f.setId(id);
        f.setName(name);
        f.setType(type);
        return f;
    }

    /**
     * Fires a synthesised primary-button press at (5, 5) on the tile at that index; no release
     * follows.
     */
    private static void press(int index) throws Exception {
        onFx(() -> {
            SimpleFpttButton tile = controller.getTiles().get(index);
            tile.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 5, 5, 5, 5, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
            return null;
        });
    }

    /**
     * Reads the channel from the server's data rather than the app's, so it reflects what the
     * server actually did.
     */
    private static int channelOf(String user) {
        return server.data.userByName(user).channelId;
    }

    @Test
    void tetraTileCallsOrRejoinsAndLxrTileCallsTheGateAndSendsTheSelCall() throws Exception {
        press(0);
        // The call is up once user 4711 has left channel 20 and shares the dispatcher's channel.
        // That channel's id is kept to check that the second press reuses it.
        waitUntil(() -> channelOf("4711") != 20 && channelOf("4711") == channelOf("dispatcher1"), 10);
        int call = channelOf("4711");
        // Away from the call, the tile brings the dispatcher back into it instead of calling again.
        server.moveUser(server.data.userByName("dispatcher1"), 0);
        // Waits until the app itself sees channel 0, so the second press starts from outside the
        // call.
        waitUntil(() -> Globals.SERVICE.getUserManager().getCurrentChannelId() == 0, 10);
        press(0);
        waitUntil(() -> channelOf("dispatcher1") == call, 10);
        // User 4711 is still in the same channel, which shows that the second press rejoined the
        // call and did not make a new one.
        assertEquals(call, channelOf("4711"));

        press(1);
        // The server's lxr-log must show both the gate name and the resource. 15 s is allowed for
        // this, longer than for the channel moves.
        waitUntil(() -> server.command("lxr-log").contains("lxr-gate: ") && server.command("lxr-log").contains("12345"), 15);
    }

    /**
     * Fires the OK_DONE button of the first showing dialog and returns true; it returns false
     * while no dialog shows, so the caller's waitUntil keeps polling.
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
