/*
 * Notification content for a zone event. The title is passed in as is, and the text is built on
 * every call from a user lookup, the zone and the message.
 */
package norvivex.plugins.notificationpane.entityes;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.model.User;

/**
 * A zone event: the event's title, the user (below 0: none, an event of the zone itself), the zone
 * and its message.
 */
public class ZoneEventEntity extends NotifyEntity {

    private final String title;
    private final int userId;
    private final String zone;
    private final String msg;

    public ZoneEventEntity(String title, int userId, String zone, String msg) {
        this.title = title;
        this.userId = userId;
        this.zone = zone;
        this.msg = msg;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * "user - zone" (or the zone alone), then the message on its own line when there is one.
     */
    @Override
    public String getText() {
        // The user is looked up on each call, not stored. An id below 0, or a lookup that gives
        // null, leaves the zone alone in the head.
        User user = userId >= 0 ? Globals.SERVICE.getUserManager().getUser(userId) : null;
        String head = user != null ? user.getName() + " - " + StringUtils.defaultString(zone) : StringUtils.defaultString(zone);
        // E.g. user Ann, zone Hall and message "Door open" give "Ann - Hall\nDoor open". A message
        // that is null, empty or whitespace only is left out.
        return StringUtils.isNotBlank(msg) ? head + "\n" + msg : head;
    }
}
