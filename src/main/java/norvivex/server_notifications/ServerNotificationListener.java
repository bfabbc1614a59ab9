/*
 * The callback interface for relayed notifications. ServerNotificationManager calls exactly one of
 * these two methods for each notification and each listener.
 */
package norvivex.server_notifications;

import java.util.HashMap;

/**
 * Told about every notification the server relays to this console. A notification carries either
 * key/value configs or a binary payload; actorId is the user who sent it.
 */
public interface ServerNotificationListener {
    void onServerNotificationReceived(String type, HashMap<String, String> config, int actorId);

    void onServerNotificationReceived(String type, byte[] data, int actorId);
}
