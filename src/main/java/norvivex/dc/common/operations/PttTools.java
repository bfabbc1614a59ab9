/*
 * Ends the current individual call through the individual call plugin, but only when that plugin
 * and its manager exist and a call is in progress.
 */
package norvivex.dc.common.operations;

import norvivex.Globals;
import norvivex.plugins.idividualcall.IndividualCallManager;
import norvivex.plugins.idividualcall.IndividualCallPlugin;

/**
 * Call helpers of the device operations.
 */
final class PttTools {

    /** Signal of IndividualCallManager.callAction that hangs up. */
    private static final int HANGUP = 2;

    private PttTools() {
    }

    /** Hangs up the current user's individual call, if one is going on. */
    static void stopIndividualCallIfNeeded() {
        IndividualCallPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
        // If the plugin is not loaded, or it has no manager, the method does nothing.
        IndividualCallManager manager = plugin != null ? plugin.getManager() : null;
        if (manager != null && manager.isInCall()) {
            manager.callAction(HANGUP);
        }
    }
}
