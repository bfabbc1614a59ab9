/*
 * A tool bar button labeled from the plugin resources. The same key also becomes the node id, so a
 * lookup or style sheet can address the button as, for example, #create_issue. The click goes to
 * the handler given.
 */
package norvivex.plugins.ofsV3.view;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

import norvivex.plugins.ofsV3.OfsV3Plugin;

/**
 * A button of the issue tracker's tool bars; its text is the plugin text of the key.
 */
public class ToolbarButton extends Button {

    public ToolbarButton(String resourceKey, EventHandler<ActionEvent> handler) {
        super(OfsV3Plugin.getResourceByName(resourceKey));
        setId(resourceKey);
        setOnAction(handler);
    }
}
