/*
 * Runs in the child JVM that QuitTest starts. It launches the application, requests the login
 * window's close and waits for the close dialog. It then prints the marker QuitTest looks for and
 * presses the dialog's .save-but button.
 */
package norvivex.dc.core;

import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Child-JVM driver for {@link QuitTest}: starts the application on the working directory
 * args[0], asks its login window to close and confirms the close dialog. The application then
 * ends the JVM itself; this driver only exits (with status 3) when something does not happen in
 * time.
 */
public class QuitDriver {

    public static void main(String[] args) {
        try {
            AppDriver.start("-hd", args[0]);
            Stage stage = AppDriver.awaitLoginStage();
            AppDriver.onFx(() -> {
                stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
                return null;
            });
            AppDriver.waitUntil(() -> AppDriver.onFx(() -> stage.getScene().lookup("#closeRodoDialog") != null), 30);
            System.out.println("close dialog shown");
            AppDriver.onFx(() -> {
                ((Button) stage.getScene().lookup("#closeRodoDialog .save-but")).fire();
                return null;
            });
            Thread.sleep(60_000);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // A thrown error and an expired sleep both end here, giving a status that QuitTest's
        // exit-code check rejects.
        System.exit(3);
    }
}
