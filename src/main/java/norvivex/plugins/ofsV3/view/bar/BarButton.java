/*
 * A side bar button labeled from the plugin resources by key and stretched to the full width its
 * parent allows. It listens for mouse clicks rather than actions, so firing it from the keyboard
 * does not reach the handler.
 */
package norvivex.plugins.ofsV3.view.bar;

import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;

import norvivex.plugins.ofsV3.OfsV3Plugin;

/**
 * A button of a side bar pane; a click goes to the pane's button handler with the button as its
 * source.
 */
public class BarButton extends Button {

    public BarButton(OFSBarPane<?> pane, String key, EventHandler<MouseEvent> handler) {
        super(OfsV3Plugin.getResourceByName(key));
        setMaxWidth(Double.MAX_VALUE);
        setOnMouseClicked(handler);
    }
}
