/*
 * Shows the splash view in an undecorated, centred window on the given stage. After a fixed pause
 * on the JavaFX timeline, it runs the caller's callback and then hides the splash.
 */
package norvivex.dc.component.splashscreen;

import javafx.animation.PauseTransition;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import norvivex.Globals;

/**
 * Shows the splash view on the primary stage for a moment, then hands over to the next window.
 */
public class SplashScreenManager {

    /**
     * The time from showing the splash to running the callback. The pause does not wait for any
     * loading work.
     */
    private static final Duration SHOW_TIME = Duration.millis(1200);

    private final SplashScreenView view;

    public SplashScreenManager(SplashScreenView view) {
        this.view = view;
    }

    /**
     * The stage must not have been shown yet. The callback runs before the splash is hidden, so a
     * window is open at all times and the application does not exit in between.
     */
    public void showSplashWithCallBack(Stage stage, Runnable callback) {
        Scene scene = new Scene(view);
        scene.getStylesheets().add(Globals.PATH_CSS_NORVIVEX);
        // initStyle throws IllegalStateException once a stage has been shown, which is why the
        // stage must be fresh.
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setScene(scene);
        stage.centerOnScreen();
        stage.show();

        PauseTransition pause = new PauseTransition(SHOW_TIME);
        // Runs on the JavaFX application thread, so the callback can create and show windows
        // directly.
        pause.setOnFinished(event -> {
            callback.run();
            stage.hide();
        });
        // play returns at once, so this method does not block.
        pause.play();
    }
}
