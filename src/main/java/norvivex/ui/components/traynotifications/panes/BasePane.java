/*
 * Builds the common card frame (style class, a preferred size of 348 by 72 and an icon anchored
 * near the top left) and leaves the icon path, the sound and the content to subclasses.
 */
package norvivex.ui.components.traynotifications.panes;

import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.SVGPath;

import norvivex.modules.multimedia.data.OutputSoundType;

/**
 * A tray notification card with its icon on the left. Its properties tell the tray what to do:
 * "NOTIFY_SOUND" (a path format taking the working directory) and "NOTIFY_TYPE_SOUND" the sound
 * played when it shows, "CLICK_EVENT" the event bus event posted when it is clicked.
 */
public abstract class BasePane extends AnchorPane {

    protected BasePane() {
        getStyleClass().add("tray-notification");
        setPrefSize(348, 72);
        SVGPath icon = new SVGPath();
        // getIconSvg runs during this constructor, before a subclass's own fields are initialized,
        // so an override must not read them.
        icon.setContent(getIconSvg());
        icon.getStyleClass().add("notify-icon");
        AnchorPane.setTopAnchor(icon, 20d);
        AnchorPane.setLeftAnchor(icon, 24d);
        getChildren().add(icon);
    }

    public abstract String getSrcSound();

    protected abstract void generateEmptyPane();

    protected abstract String getIconSvg();

    protected abstract OutputSoundType getTypeSound();
}
