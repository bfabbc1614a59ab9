/*
 * Creates the modal settings stage around a Frame, titled both on the stage and in the frame, with
 * a minimum size of 820 by 400 and a preferred size of 900 by 600.
 */
package norvivex.dc.window.settings;

import javafx.scene.Scene;
import javafx.stage.Modality;

import norvivex.dc.window.Frame;
import norvivex.dc.window.NorvivexWindow;

public class SettingsWindow extends NorvivexWindow {

    /**
     * Constructs an empty window.
     */
    SettingsWindow(String title) {
        Frame frame = new Frame(false, true);
        Scene scene = new Scene(frame);
        setScene(scene);
        setTitle(title);
        getFrame().setStageTitle(title);
        initModality(Modality.APPLICATION_MODAL);
        setMinWidth(820);
        setMinHeight(400);
        // sizeToScene runs after this, so the preferred size sets the window's starting size.
        getFrame().setPrefSize(900, 600);
        sizeToScene();
        setupIcons();
    }
}
