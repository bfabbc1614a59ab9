/*
 * Stores three multi-listen application settings: two boolean flags and the ids of the channels
 * last listened to, kept as a JSON array string. The id list is decoded on first read and cached,
 * and each write updates both the cache and the stored setting.
 */
package norvivex.plugins.multilisten;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import norvivex.settings.Settings;

public class MultiListenSettings extends Settings {

    private static final int ALL_MULTILISTEN_ENABLED_SETTING_ID = 1432;
    private static final int RESTORE_MULTILISTEN_ENABLED_SETTING_ID = 1433;
    private static final int LAST_MULTILISTEN_CHANNEL_SETTING_ID = 1434;

    private final Gson gson;
    private List<Integer> lastMultilistenChannelIds;

    public MultiListenSettings() {
        gson = new GsonBuilder().create();
        // Null marks the cached list as not yet loaded; the getter fills it on first call.
        lastMultilistenChannelIds = null;

        registerSetting(ALL_MULTILISTEN_ENABLED_SETTING_ID,
                "remote_rec_multi_listen", "false", null);
        registerSetting(RESTORE_MULTILISTEN_ENABLED_SETTING_ID, "restore_multi_listen_enabled",
                "false", null);
        registerSetting(LAST_MULTILISTEN_CHANNEL_SETTING_ID, "last_multi_listen_channels",
                "[]", null);
    }

    public boolean isAllMultilistenEnabled() {
        // Boolean.valueOf yields true only for the text "true" in any case, so every other stored
        // value, including null, reads as false.
        return Boolean.valueOf(getApplicationSetting(ALL_MULTILISTEN_ENABLED_SETTING_ID));
    }

    public void setAllMultilistenEnabled(boolean enabled) {
        putApplicationSetting(ALL_MULTILISTEN_ENABLED_SETTING_ID, String.valueOf(enabled));
    }

    public boolean isRestoreMultilistenEnabled() {
        return Boolean.valueOf(getApplicationSetting(RESTORE_MULTILISTEN_ENABLED_SETTING_ID));
    }

    public void setRestoreMultilistenEnabled(boolean enabled) {
        putApplicationSetting(RESTORE_MULTILISTEN_ENABLED_SETTING_ID, String.valueOf(enabled));
    }

    public List<Integer> getLastMultilistenChannelIds() {
        if (lastMultilistenChannelIds == null) {
            Type dataType = new TypeToken<List<Integer>>(){}.getType();
            lastMultilistenChannelIds = gson.fromJson(getApplicationSetting(LAST_MULTILISTEN_CHANNEL_SETTING_ID),
                    dataType);
            // A stored value that Gson decodes to null becomes an empty list, so this getter
            // returns no null.
            if (lastMultilistenChannelIds == null) {
                lastMultilistenChannelIds = new ArrayList<>();
            }
        }
        // The cached list object itself is returned, so a caller's changes to it are not stored
        // until setLastMultilistenChannelIds is called.
        return lastMultilistenChannelIds;
    }

    public void setLastMultilistenChannelIds(List<Integer> channelIds) {
        lastMultilistenChannelIds = channelIds;
        // The list is stored in Gson's JSON form, for example [3, 7] becomes "[3,7]".
        putApplicationSetting(LAST_MULTILISTEN_CHANNEL_SETTING_ID, gson.toJson(channelIds));
    }

}
