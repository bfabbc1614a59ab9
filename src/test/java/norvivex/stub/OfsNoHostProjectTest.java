// The issue tracker (OFS) of a user who is no member of the server's host project (stubs/): the
// view warns and offers no tool bar.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;

import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norvivex.Globals;
import norvivex.dc.core.AppDriver;
import norvivex.plugins.ofsV3.OfsV3Plugin;
import norvivex.plugins.ofsV3.redmine.RedmineManager;

/**
 * Starts the application as a user the issue-tracker plugin cannot map to a host project, then
 * checks that the plugin reports the missing project, stays not ready and leaves its panel without
 * a tool bar.
 */
class OfsNoHostProjectTest {
    /**
     * Static so the one directory JUnit creates for the class is handed to the application as its
     * home directory through "-hd".
     */
    @TempDir
    static Path home;

    /**
     * Runs once after the test so the StubServer started inside the test does not outlive the
     * class.
     */
    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    void aUserWithoutHostProjectIsWarnedAndGetsNoToolBar() throws Exception {
        // The port StubServer returns is passed to the application and is also part of the
        // expected error text below, so the two always match.
        int port = StubServer.start(0);
        AppDriver.start("-hd", home.toString(), "-u", "operator", "-p", "operator", "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        // With the text "certificate" dialogWith presses the first dialog it finds, whatever that
        // dialog says; waitUntil repeats until one was pressed.
        waitUntil(() -> onFx(() -> dialogWith("certificate")), 60);
        OfsV3Plugin plugin = Globals.SERVICE.getPluginManager().getPlugin(OfsV3Plugin.class);
        waitUntil(() -> plugin.isEnabled() && plugin.getView() != null, 60);
        // The error dialog names the server by host and port, so its text is built from the same
        // port the application was started with.
        waitUntil(() -> onFx(() -> dialogWith("Project DC 127.0.0.1:" + port + " was not found.")), 30);
        assertFalse(RedmineManager.getInstance().isReadyToUse());
        onFx(() -> {
            // The view's tab pane sits in the center of a BorderPane whose bottom slot would hold
            // the tool bar.
            BorderPane center = (BorderPane) plugin.getView().lookup(".tab-pane").getParent();
            assertNull(center.getBottom(), "no tool bar");
            return null;
        });
    }

    /** Presses OK of a shown dialog whose texts hold the text ("certificate": any dialog, the first is the trust dialog). */
    private static boolean dialogWith(String text) {
        // Iterates over a copy because pressing a button may close its window, which changes the
        // live window list during the loop.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            // String.valueOf turns a null header or content into "null", so contains never throws
            // on dialogs without one of the two texts.
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane
                    && (text.equals("certificate") || String.valueOf(pane.getHeaderText()).contains(text)
                    || String.valueOf(pane.getContentText()).contains(text))) {
                // Fails with an exception when the dialog has no default button; runs only on the
                // FX thread because it reads and fires controls.
                pane.getButtonTypes().stream().filter(type -> type.getButtonData().isDefaultButton())
                        .map(type -> (Button) pane.lookupButton(type)).findFirst().orElseThrow().fire();
                return true;
            }
        }
        return false;
    }
}
