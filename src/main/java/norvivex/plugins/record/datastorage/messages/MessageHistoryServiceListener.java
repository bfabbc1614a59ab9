/*
 * Called by the history service for each message it stores.
 */
package norvivex.plugins.record.datastorage.messages;

public interface MessageHistoryServiceListener {
    void onMessageCreated(MessageHistory messageHistory);
}
