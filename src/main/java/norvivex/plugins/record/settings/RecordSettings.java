/*
 * Registers the record plugin's application settings with the Settings base class under fixed
 * integer keys and exposes accessors for them. Key 1 holds the recording schedule as a JSON
 * string, stored under the name record_audio_enabled. Keys 0 and 2 to 5 keep the older per-service
 * on/off flags readable, each with the default "9", so that RecordSettingsPresenter can convert
 * them into a schedule.
 */
package norvivex.plugins.record.settings;

import norvivex.settings.Settings;

public class RecordSettings extends Settings {

    /**
     * Has the same value as RECORD_AUDIO_ENABLED_KEY_DEPRECATED, so reading the deprecated audio
     * flag returns whatever this slot holds, whether an old flag or the schedule JSON.
     */
    private final static int RECORD_SHEDULE_JSON_KEY = 1; // reuses the deprecated audio setting key

    // for backward compatibility it should be hardcoded
    public final static int RECORD_ALL_ENABLED_KEY_DEPRECATED = 0;
    public final static int RECORD_AUDIO_ENABLED_KEY_DEPRECATED = 1;
    public final static int RECORD_VIDEO_ENABLED_KEY_DEPRECATED = 2;
    public final static int RECORD_CHAT_ENABLED_KEY_DEPRECATED = 3;
    public final static int RECORD_GPS_ENABLED_KEY_DEPRECATED = 4;
    public final static int RECORD_INDOOR_ENABLED_KEY_DEPRECATED = 5;

    /**
     * Any value other than "1" counts as off during conversion, so an unset deprecated flag reads
     * as disabled.
     */
    public final static String DEF_INVALID_VALUE = "9"; // for deprecated settings

    public RecordSettings() {
        // Key 1 is registered only once, with a null default, so a new install reads null here and
        // triggers conversion of the old flags.
        registerSetting(RECORD_SHEDULE_JSON_KEY, "record_audio_enabled", null, null);

        // for backward compatibility it should be hardcoded
        registerSetting(RECORD_ALL_ENABLED_KEY_DEPRECATED, "record_enabled", DEF_INVALID_VALUE, null);
        registerSetting(RECORD_VIDEO_ENABLED_KEY_DEPRECATED, "record_video_enabled", DEF_INVALID_VALUE, null);
        registerSetting(RECORD_CHAT_ENABLED_KEY_DEPRECATED, "record_chat_enabled", DEF_INVALID_VALUE, null);
        registerSetting(RECORD_GPS_ENABLED_KEY_DEPRECATED, "record_gps_enabled", DEF_INVALID_VALUE, null);
        registerSetting(RECORD_INDOOR_ENABLED_KEY_DEPRECATED, "record_indoor_enabled", DEF_INVALID_VALUE, null);
    }

    public String getSheduleJson() {
        return getApplicationSetting(RECORD_SHEDULE_JSON_KEY);
    }

    /**
     * The id is passed straight through and is meant to be one of the *_DEPRECATED constants.
     */
    public String getRecordSettingDeprecated(int id) {
        return getApplicationSetting(id);
    }

    public void setRecordSheduleJson(String json) {
        putApplicationSetting(RECORD_SHEDULE_JSON_KEY, json);
    }
}
