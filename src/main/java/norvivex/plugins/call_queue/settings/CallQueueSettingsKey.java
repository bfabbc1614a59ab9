/*
 * Maps each call-queue option to the int key that CallQueueSettings registers and the settings
 * page reads and writes; the keys must stay distinct.
 */
package norvivex.plugins.call_queue.settings;

/**
 * The keys of CallQueueSettings.
 */
public enum CallQueueSettingsKey {
    SHOW_EMERGENCIES_AS_CALL_QUEUE(0),
    ALLOW_CALL_REQUEST_FROM_REMOVED_CHANNEL(1);

    private final int key;

    CallQueueSettingsKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
