/*
 * Holds the permission level of the Settings window as a string under key 0.
 */
package norvivex.service;

import norvivex.settings.Settings;

/**
 * What the operator may change in the Settings window: "0" nothing (the Settings button is
 * hidden), "2" only the Language, Connection and Contact book pages, "1" everything.
 */
public class PermissionSettings extends Settings {

    private static final int PERMISSION = 0;

    public PermissionSettings() {
        // Defaults to "1", so access is full unless configured otherwise, and passes no validator
        // of its own.
        registerSetting(PERMISSION, "settingPermission", "1", null);
    }

    public String getSettingPermission() {
        return getApplicationSetting(PERMISSION);
    }
}
