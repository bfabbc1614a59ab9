/*
 * Registers the emergency map's single setting, the save-state shortcut, under its enum key with
 * an empty default.
 */
package norvivex.plugins.emergency_map;

import norvivex.settings.Settings;

/**
 * Settings of the emergency map: the shortcut that saves the map state (none by default).
 */
public class EmergencyMapSettings extends Settings {

    public EmergencyMapSettings() {
        registerSetting(EmergencyMapSettingsKey.SAVE_STATE_SHORTCUT.getKey(), "save_state_shortcut", "", null);
    }
}
