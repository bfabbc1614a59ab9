package norvivex.settings;

/**
 * Told after a setting was written with a new value.
 */
public interface SettingsObserver {

    /**
     * @param settings the settings object that was written
     * @param key      the id of the setting that changed
     */
    void onSettingsChanged(Settings settings, int key);
}
