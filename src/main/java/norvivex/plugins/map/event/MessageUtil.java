/*
 * Formats a zone text with the zone name, and the user's name when one is found, then sends it as
 * a text TAMessage to the given channel.
 */
package norvivex.plugins.map.event;

import de.vontis.vontis.NorvivexProto;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.chat2.message.PriorityLevel;
import norvivex.service.MessageType;

/**
 * Sends a zone's message as a chat text (TAMessage) to the zone's target channel.
 */
public final class MessageUtil {

    private MessageUtil() {
    }

    /**
     * The text reads "zone: user: message", or "zone: message" for a user id below 0 (an event of
     * the zone itself); an emergency message goes with the EMERGENCY priority.
     */
    public static void sendMessage(int userId, int channelId, String zoneName, String text, boolean emergency) {
        // A negative id skips the lookup. A non-negative id that the user manager does not know
        // also yields null, so that text takes the zone-only form as well.
        User user = userId >= 0 ? Globals.SERVICE.getUserManager().getUser(userId) : null;
        // For example, zone "Gate" and text "entered" give "Gate: Unit 7: entered" for a user
        // named Unit 7, or "Gate: entered" with no user.
        String body = user != null ? String.format("%s: %s: %s", zoneName, user.getName(), text) : String.format("%s: %s", zoneName, text);
        // The priority travels in the message's type field as the PriorityLevel id.
        PriorityLevel priority = emergency ? PriorityLevel.EMERGENCY : PriorityLevel.NORMAL;
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.TAMessage, NorvivexProto.TAMessage.newBuilder()
                .setChannelId(channelId)
                .setText(body)
                .setType(priority.getId())
                .setEventType(NorvivexProto.TAMessage.Type.Text));
    }
}
