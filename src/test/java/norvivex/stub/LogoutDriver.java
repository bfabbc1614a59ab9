// Child-JVM driver of SessionJobsTest's log out: the application's stop halts the JVM.
package norvivex.stub;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import norvivex.Globals;
import norvivex.dc.core.AppDriver;
import norvivex.kotlin.utils.custom.controls.userpanel.UserPanelView;

/**
 * Starts the application on the working directory args[0] with auto-login as dispatcher2 to the
 * stand-in on port args[1], accepts its certificate, presses Log out in the user menu and confirms
 * the close dialog. The application then ends the JVM itself; this driver only exits (with
 * status 3) when something does not happen in time.
 */
public class LogoutDriver {

    /**
     * On success the application's stop ends the JVM before System.exit(3) is reached, so status 3
     * signals a timeout or an exception.
     */
    public static void main(String[] args) {
        try {
            String[] options = {"-hd", args[0], "-u", "dispatcher2", "-p", "dispatcher2",
                    "-s", "127.0.0.1", "-sp", args[1], "-al"};
            AppDriver.start(options);
            AppDriver.waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
            // acceptCertificate is polled on the FX thread until the certificate dialog has shown
            // and been confirmed.
            AppDriver.waitUntil(() -> AppDriver.onFx(LogoutDriver::acceptCertificate), 60);
            // Log out is pressed only once the service is connected and the user panel is in the
            // main scene.
            AppDriver.waitUntil(() -> Globals.SERVICE.isConnected() && AppDriver.onFx(() -> userPanel() != null), 60);
            AppDriver.onFx(() -> {
                AppDriver.click(userPanel().getLogOut());
                return null;
            });
            // The close dialog is found by its id and waited for before the confirmation is fired.
            AppDriver.waitUntil(() -> AppDriver.onFx(() -> scene().lookup("#closeRodoDialog") != null), 30);
            // This line on stdout shows that the dialog appeared.
            System.out.println("close dialog shown");
            AppDriver.onFx(() -> {
                ((Button) scene().lookup("#closeRodoDialog .save-but")).fire();
                return null;
            });
            // This sleep gives the application time to halt the JVM; if the sleep ends, the exit
            // below runs.
            Thread.sleep(60_000);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(3);
    }

    private static Scene scene() {
        return Globals.APP.getStage().getScene();
    }

    private static UserPanelView userPanel() {
        // Returns null while the stage has no scene, which the wait above treats as not ready yet.
        Node node = scene() != null ? scene().lookup(".user-panel-view") : null;
        return (UserPanelView) node;
    }

    private static boolean acceptCertificate() {
        // Unlike the test classes, this iterates the live window list, and it returns as soon as
        // one dialog has been confirmed.
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                pane.getButtonTypes().stream()
                        .filter(type -> type.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                        .map(type -> (Button) pane.lookupButton(type))
                        .findFirst().orElseThrow().fire();
                return true;
            }
        }
        return false;
    }
}
