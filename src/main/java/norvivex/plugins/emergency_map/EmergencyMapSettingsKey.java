/*
 * Gives each emergency map setting the numeric id that is used to register it and to read it.
 */
package norvivex.plugins.emergency_map;

/**
 * Setting ids of EmergencyMapSettings.
 */
public enum EmergencyMapSettingsKey {
    SAVE_STATE_SHORTCUT(0);

    private final int key;

    EmergencyMapSettingsKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
