/*
 * Registers each SettingsKeys constant with Settings under its number and name. debugMode defaults
 * to "false".
 */
package norvivex.service;

import norvivex.settings.Settings;

/**
 * Diagnostic options; OPTIONAL_DEBUG_MODE is "true" or "false".
 */
public class DebugSettings extends Settings {

    public enum SettingsKeys {
        OPTIONAL_DEBUG_MODE(0, "debugMode", "false");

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

    public DebugSettings() {
        // Adding a constant to the enum registers it with no other change.
        for (SettingsKeys k : SettingsKeys.values()) {
            registerSetting(k.key, k.settingName, k.defaultValue, null);
        }
    }
}
