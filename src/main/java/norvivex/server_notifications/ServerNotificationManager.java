/*
 * Keeps the list of notification listeners and builds outgoing Notification messages for the
 * connection manager. dispatch turns one received notification into a type, an actor, and either
 * its bytes or a key/value map. It then calls every listener in the order they registered.
 */
package norvivex.server_notifications;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.protobuf.ByteString;

import de.vontis.vontis.NorvivexProto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.service.MessageType;

/**
 * Sends notifications to other users through the server and hands the received ones to the
 * listeners: with a binary payload to the byte[] call, otherwise the configs to the map call.
 */
public class ServerNotificationManager {
    private static final Logger logger = LoggerFactory.getLogger(ServerNotificationManager.class.getName());

    /**
     * Copy-on-write, so registering or removing a listener during a dispatch does not disturb the
     * loop. The loop sees the list as it was when it began.
     */
    private final List<ServerNotificationListener> listeners = new CopyOnWriteArrayList<>();

    public void registerServerNotificationListener(ServerNotificationListener listener) {
        // The contains check keeps one listener from being added twice and so from being called
        // twice for one notification.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterServerNotificationListener(ServerNotificationListener listener) {
        listeners.remove(listener);
    }

    /** Sends a notification of that type with a binary payload to one user. */
    public void sendNotification(User user, String type, byte[] data) {
        User current = Globals.SERVICE.getUserManager().getCurrentUser();
        // The actor is 0 when there is no current user. Here the configs stay empty, because a
        // payload is always set.
        NorvivexProto.Notification.Builder notification = NorvivexProto.Notification.newBuilder()
                .setActor(current != null ? current.getId() : 0)
                .addUserId(user.getId())
                .setType(type)
                .setData(ByteString.copyFrom(data));
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.Notification, notification);
    }

    /** Hands a received notification to the listeners. */
    public void dispatch(NorvivexProto.Notification notification) {
        String type = notification.getType();
        int actor = notification.getActor();
        // A notification counts as binary when its data is not empty. Its configs are then never
        // passed on, even if it has some.
        boolean binary = !notification.getData().isEmpty();
        HashMap<String, String> config = new HashMap<>();
        for (NorvivexProto.KeyValue keyValue : notification.getConfigList()) {
            // When a key appears twice, the last value wins.
            config.put(keyValue.getKey(), keyValue.getValue());
        }
        byte[] data = notification.getData().toByteArray();
        for (ServerNotificationListener listener : listeners) {
            try {
                if (binary) {
                    listener.onServerNotificationReceived(type, data, actor);
                } else {
                    // Each listener gets its own copy of the map, so changes one listener makes
                    // are not seen by the next.
                    listener.onServerNotificationReceived(type, new HashMap<>(config), actor);
                }
            } catch (RuntimeException failure) {
                logger.error("Notification listener {} failed on '{}'", listener.getClass().getName(), type, failure);
            }
        }
    }
}
