/*
 * Finds the plugin through the global plugin manager and, on the JavaFX thread, fires its toolbar
 * button so that its view opens.
 */
package norvivex.service;

import javafx.application.Platform;
import javafx.scene.control.ToggleButton;

import norvivex.Globals;
import norvivex.plugins.Plugin;

/**
 * Brings a plugin's view to the front by selecting its toolbar button.
 */
public class NorvivexFocusManager {

    /** Opens the view of the plugin of that class, if it is enabled and has a toolbar button. */
    public void setFocused(Class<?> pluginClass) {
        Object found = Globals.SERVICE.getPluginManager().getPlugin(pluginClass);
        if (!(found instanceof Plugin plugin) || !plugin.isEnabled()) {
            return;
        }
        Platform.runLater(() -> {
            ToggleButton button = plugin.getToolbarButton();
            // fire would deselect a ToggleButton that is already selected, so the button is fired
            // only when it is not.
            if (button != null && !button.isSelected()) {
                button.fire();
            }
        });
    }
}
