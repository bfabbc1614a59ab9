/*
 * Registers the two call-queue options under CallQueueSettingsKey's int keys, each with a string
 * id and a default of "false", so both start off until saved.
 */
package norvivex.plugins.call_queue.settings;

import norvivex.settings.Settings;

/**
 * The call queue's local settings ("true"/"false").
 */
public class CallQueueSettings extends Settings {

    public CallQueueSettings() {
        registerSetting(CallQueueSettingsKey.SHOW_EMERGENCIES_AS_CALL_QUEUE.getKey(), "callQueueShowEmergencies", "false", null);
        registerSetting(CallQueueSettingsKey.ALLOW_CALL_REQUEST_FROM_REMOVED_CHANNEL.getKey(), "callQueueAllowRemovedChannel", "false", null);
    }
}
