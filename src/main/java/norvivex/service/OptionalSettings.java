/*
 * Registers one display setting, the UI scale, with a validator, and reads it back as a double.
 */
package norvivex.service;

import norvivex.settings.Settings;

/**
 * Optional display settings. SCALE is the UI scale factor of the main window, 1.0 by default.
 */
public class OptionalSettings extends Settings {

    public enum SettingsKeys {
        SCALE(0, "scale", "1.0");

        private final int key;
        private final String settingName;
        private final String defaultValue;

        /**
         * The key is the number the Settings base class files the value under; settingName and
         * defaultValue are read only by the OptionalSettings constructor.
         */
        SettingsKeys(int key, String name, String defaultValue) {
            this.key = key;
            this.settingName = name;
            this.defaultValue = defaultValue;
        }

        public int getKey() {
            return key;
        }
    }

    public OptionalSettings() {
        // A stored scale that is not a positive number reads as the default.
        registerSetting(SettingsKeys.SCALE.key, SettingsKeys.SCALE.settingName, SettingsKeys.SCALE.defaultValue, OptionalSettings::isScale);
    }

    /**
     * Parses the stored string and relies on the validator to keep it a positive number, e.g.
     * "1.25" gives 1.25.
     */
    public double getScaleSetting() {
        return Double.parseDouble(getApplicationSetting(SettingsKeys.SCALE.getKey()));
    }

    /**
     * Rejects null, non-numeric text and values at or below zero: "0" and "abc" fail, and "NaN"
     * fails because NaN compares false, while "0.8" and "Infinity" pass.
     */
    private static boolean isScale(String value) {
        try {
            return value != null && Double.parseDouble(value) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
