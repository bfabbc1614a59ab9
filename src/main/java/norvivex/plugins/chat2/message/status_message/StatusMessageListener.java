/*
 * Callbacks for status messages: one delivers the watched channel's current status, and three
 * follow the catalogue; create and update pass the object, delete passes only its id.
 */
package norvivex.plugins.chat2.message.status_message;

/**
 * Told of the status of the channel it watches (null: none) and of changes to the catalogue.
 */
public interface StatusMessageListener {
    void statusMessageReceived(int channelId, StatusMessage statusMessage);

    void statusMessageCreated(StatusMessage statusMessage);

    void statusMessageUpdated(StatusMessage statusMessage);

    void statusMessageDeleted(Integer statusMessageId);
}
