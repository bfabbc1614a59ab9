/*
 * Carries a call request's user, channel, priority and extra user info for display. The title
 * comes from the notification bundle, and the text joins the user and channel names.
 */
package norvivex.plugins.notificationpane.entityes;

import norvivex.plugins.notificationpane.NotificationPanePlugin;

/**
 * A new call request (or one whose priority changed) from a user in a channel; shown as a
 * CallQueuePane.
 */
public class CallQueueEntity extends NotifyEntity {

    private final String userName;
    private final String channelName;
    private final int priority;
    private final String advUserInfo;

    public CallQueueEntity(String userName, String channelName, int priority, String advUserInfo) {
        this.userName = userName;
        this.channelName = channelName;
        this.priority = priority;
        this.advUserInfo = advUserInfo;
    }

    public String getUserName() {
        return userName;
    }

    public String getChannelName() {
        return channelName;
    }

    public int getPriority() {
        return priority;
    }

    public String getAdvUserInfo() {
        return advUserInfo;
    }

    @Override
    public String getTitle() {
        // Looked up through NotificationPanePlugin, so a missing bundle entry shows the key
        // notify_title_call_queue itself.
        return NotificationPanePlugin.getResourceByName("notify_title_call_queue");
    }

    @Override
    public String getText() {
        // Example: user Unit 1 in channel Ops gives "Unit 1 / Ops"; a null name becomes the word
        // null in the text.
        return userName + " / " + channelName;
    }
}
