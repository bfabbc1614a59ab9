/*
 * Builds one UserList message from a user's current state and queues it on the session's
 * ExternalMessageFeeder under the user's id, so the feeder does the sending. Position fields are
 * added only for a user who shares location and has a known position.
 */
package norvivex.plugins.maptooljs.externalcontrollers.communication.out;

import javax.websocket.Session;

import org.json.JSONObject;

import norvivex.model.User;
import norvivex.plugins.maptooljs.externalcontrollers.data.MessageType;
import norvivex.plugins_common.local_map.position.GpsPosition;

/**
 * The map program's user list: each user's latest state, batched per user by the session's feeder.
 */
public final class SharedUserFeed {

    private SharedUserFeed() {
    }

    /**
     * {"type": UserList, "body": {"id", "name", "online", "shared"[, "lat", "lon"]}}; a user who does
     * not share a position ("shared": false) leaves the program's list.
     */
    public static void send(Session session, User user) {
        GpsPosition position = user.getGpsPosition();
        JSONObject body = new JSONObject();
        body.put("id", user.getId());
        body.put("name", user.getName());
        body.put("online", user.isOnline());
        // A user with sharing on but no position yet counts as not shared: shareLocation true with
        // a null position gives shared false and no lat or lon.
        body.put("shared", user.isShareLocation() && position != null);
        if (user.isShareLocation() && position != null) {
            body.put("lat", position.getLatitude());
            body.put("lon", position.getLongitude());
        }
        JSONObject root = new JSONObject();
        root.put("type", MessageType.UserList.getId());
        root.put("body", body);
        // The user's id is the key for the enqueued text, which lets the feeder batch several
        // updates of one user.
        ExternalMessageFeeder.forSession(session).enqueueUser(user.getId(), root.toString());
    }
}
