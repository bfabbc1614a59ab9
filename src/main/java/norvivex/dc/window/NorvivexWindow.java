/*
 * Stage with the extended style whose visible chrome comes from a Frame root. The constructor adds
 * the theme stylesheet to every scene set later. getFrame and setContent reach the Frame through
 * the scene's root, and setContent does nothing when the root is of another type.
 */
package norvivex.dc.window;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.HeaderBar;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import norvivex.Globals;

/**
 * A secondary application window. Like the main stage it uses the extended style, and its Frame
 * root draws the header and the window buttons. Every scene set on it gets the theme.
 */
public class NorvivexWindow extends Stage {

    public NorvivexWindow() {
        initStyle(StageStyle.EXTENDED);
        // The Frame provides the header buttons, so the system ones are hidden.
        HeaderBar.setPrefButtonHeight(this, 0);
        sceneProperty().addListener((observable, oldScene, scene) -> {
            // The contains check keeps a scene that already has the stylesheet from getting it
            // twice.
            if (scene != null && !scene.getStylesheets().contains(Globals.PATH_CSS_NORVIVEX)) {
                scene.getStylesheets().add(Globals.PATH_CSS_NORVIVEX);
            }
        });
    }

    /**
     * Returns null when there is no scene or the root is not a Frame.
     */
    public Frame getFrame() {
        Scene scene = getScene();
        return scene != null && scene.getRoot() instanceof Frame frame ? frame : null;
    }

    /**
     * Puts the node into the Frame; null clears it.
     */
    public void setContent(Node content) {
        Frame frame = getFrame();
        // Without a Frame root, the content is silently dropped.
        if (frame != null) {
            frame.setNode(content);
        }
    }

    public void setupIcons() {
        // setAll replaces any earlier icons, so calling this twice doesn't duplicate them.
        getIcons().setAll(
                new Image("img/norvivex-app-icon-57x57.png"),
                new Image("img/norvivex-app-icon-72x72.png"),
                new Image("img/norvivex-app-icon-114x114.png"),
                new Image("img/norvivex-app-icon-144x144.png"));
    }
}
