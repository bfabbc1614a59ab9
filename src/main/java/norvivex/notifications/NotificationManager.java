package norvivex.notifications;

import de.vontis.vontis.NorvivexProto;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.service.MessageType;

/**
 * Sends notifications from this console to the users of its current channel (for example a gong
 * alert from a USB device). The server relays them as a "user_notification" with the configs
 * priority, code and text.
 */
public class NotificationManager {
    public static final String TYPE = "user_notification";

    /** Sends a notification with that priority, numeric code and text; does nothing when not in a channel. */
    public void sendNotification(NotificationPriority priority, int code, String text) {
        User current = Globals.SERVICE.getUserManager().getCurrentUser();
        Channel channel = current != null ? current.getChannel() : null;
        if (channel == null) {
            return;
        }
        NorvivexProto.Notification.Builder notification = NorvivexProto.Notification.newBuilder()
                .setActor(current.getId())
                .setType(TYPE)
                .addConfig(keyValue("priority", priority.name()))
                .addConfig(keyValue("code", String.valueOf(code)))
                .addConfig(keyValue("text", text))
                .addConfig(keyValue("channel_id", String.valueOf(channel.getId())));
        for (User user : Globals.SERVICE.getUserManager().getUsers()) {
            if (user.getId() != current.getId() && channel.equals(user.getChannel())) {
                notification.addUserId(user.getId());
            }
        }
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.Notification, notification);
    }

    private static NorvivexProto.KeyValue.Builder keyValue(String key, String value) {
        return NorvivexProto.KeyValue.newBuilder().setKey(key).setValue(value);
    }
}
