/*
 * Registers its single setting key with Settings, with no default. The value is meant to be one
 * JSON text.
 */
package norvivex.service;

import norvivex.settings.Settings;

/**
 * Audio and video device settings, kept as one JSON document (an AudioSettings bean).
 */
public class AudioVideoSettings extends Settings {

    public enum SettingsKeys {
        AUDIO_VIDEO_CAM_JSON_SETTING(0, "audioVideoCamJson");

        private final int key;
        private final String settingName;

        SettingsKeys(int key, String name) {
            this.key = key;
            this.settingName = name;
        }

        public int getKey() {
            return key;
        }
    }

    public AudioVideoSettings() {
        for (SettingsKeys k : SettingsKeys.values()) {
            // Each enum constant is registered under its number and name, so adding a constant is
            // enough to register a new setting.
            registerSetting(k.key, k.settingName, null, null);
        }
    }
}
