/*
 * Builds a centred column for the start-up splash: the icon, the application name and a progress
 * bar, styled through CSS classes.
 */
package norvivex.dc.component.splashscreen;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import norvivex.Globals;

/**
 * The start-up splash: application icon, name and a running progress bar.
 */
public class SplashScreenView extends VBox {

    public SplashScreenView() {
        getStyleClass().add("splash-screen");
        setAlignment(Pos.CENTER);
        setSpacing(16);
        setPrefSize(420, 280);

        // A path without a scheme is looked up on the class path.
        ImageView logo = new ImageView(new Image("img/norvivex-app-icon-114x114.png"));
        Label name = new Label(Globals.NAME);
        name.getStyleClass().add("splash-screen-name");
        // Indeterminate because the splash has no real progress to report; the bar only animates.
        ProgressBar progress = new ProgressBar(ProgressBar.INDETERMINATE_PROGRESS);
        progress.setPrefWidth(240);

        getChildren().addAll(logo, name, progress);
    }
}
