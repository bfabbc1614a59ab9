/*
 * Defines the callback for changes in the select-to-PTT state.
 */
package norvivex.plugins.select_to_ptt;

public interface SelectToPttPluginListener {

    /**
     * Whether selection is needed, or the time left to talk, changed. Called on any thread.
     */
    void onSelectToPttStateUpdated();
}
