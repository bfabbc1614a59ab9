/*
 * Static check that accepts only the Text and FileTransfer event types of a TAMessage; Delete,
 * Acknowledge and every other type give false.
 */
package norvivex.plugins.chat2;

import de.vontis.vontis.NorvivexProto;

/**
 * The chat's handling of TAMessages from the dispatcher link.
 */
public class MessageProtocolHandler {

    /** Whether the message's event type is one the console knows (a text or a file transfer). */
    public static boolean taMessageEventTypeIsValid(NorvivexProto.TAMessage.Type eventType) {
        return eventType == NorvivexProto.TAMessage.Type.Text || eventType == NorvivexProto.TAMessage.Type.FileTransfer;
    }
}
