/*
 * Registers the emergency settings taken from the SettingsKeys enum. The defaults leave the
 * emergency function on ("1") and place the button to the right of PTT ("2").
 */
package norvivex.service;

import norvivex.settings.Settings;

/**
 * Emergency button options. EMERGENCY_MODE "0" turns the emergency function off, any other value
 * leaves it on. BUTTON_POSITION places the button: "1" left of the PTT button, "2" right of it,
 * "3" in the top panel.
 */
public class EmergencySettings extends Settings {

    public enum SettingsKeys {
        EMERGENCY_MODE(0, "emergencyMode", "1"),
        BUTTON_POSITION(1, "buttonPosition", "2");

        private final int key;
        private final String settingName;
        private final String defaultValue;

        SettingsKeys(int key, String name, String defaultValue) {
            this.key = key;
            this.settingName = name;
            this.defaultValue = defaultValue;
        }

        public int getKey() {
            return key;
        }
    }

    public EmergencySettings() {
        // Each constant passes its own default, so a new constant only needs its entry in the
        // enum.
        for (SettingsKeys k : SettingsKeys.values()) {
            registerSetting(k.key, k.settingName, k.defaultValue, null);
        }
    }
}
