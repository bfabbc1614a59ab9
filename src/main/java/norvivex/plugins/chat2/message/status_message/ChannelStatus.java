/*
 * Plain holder that Gson fills from each channel_statuses entry, pairing a channel id with a
 * status message id; channelId has no setter, so only that reflection sets it.
 */
package norvivex.plugins.chat2.message.status_message;

/**
 * The status message a channel shows, by id.
 */
public class ChannelStatus {
    private int channelId;
    private int statusId;

    public int getChannelId() {
        return channelId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }
}
