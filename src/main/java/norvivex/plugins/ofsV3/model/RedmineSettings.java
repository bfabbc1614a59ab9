/*
 * Settings of the urgent-issue alarm, registered under the three public ids with their defaults.
 */
package norvivex.plugins.ofsV3.model;

import norvivex.settings.Settings;

/**
 * The urgent-issue alarm: on ("1") or off, the id of the critical priority, and whether the alarm
 * sound plays ("1").
 */
public class RedmineSettings extends Settings {
    /**
     * These ids are passed to registerSetting and serve as the keys for reading each value.
     */
    public static final int CRITICAL_TASK_ALARM = 0;
    public static final int CRITICAL_PRIORITY = 1;
    public static final int CRITICAL_ALARM_SOUND = 2;

    public RedmineSettings() {
        registerSetting(CRITICAL_TASK_ALARM, "criticalTaskAlarm", "0", null);
        // No default: it stays null until a priority id is chosen.
        registerSetting(CRITICAL_PRIORITY, "criticalPriority", null, null);
        registerSetting(CRITICAL_ALARM_SOUND, "criticalAlarmSound", "0", null);
    }
}
