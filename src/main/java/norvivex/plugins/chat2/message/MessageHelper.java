/*
 * Static text helper that builds the shown text of an emergency or event message from the event
 * type's label and the message body.
 */
package norvivex.plugins.chat2.message;

import org.apache.commons.lang3.StringUtils;

import norvivex.plugins.lwp.event.EmergencyEventType;

public final class MessageHelper {

    private MessageHelper() {
    }

    /**
     * Prefixes the text with the event type's label, for example "SOS: help needed"; a blank text
     * gives the label alone.
     */
    public static String createMessageText(String text, EmergencyEventType emergencyEventType) {
        String label = emergencyEventType != null ? emergencyEventType.getLabel() : "";
        if (StringUtils.isBlank(text)) {
            return label;
        }
        // With a null type the label is blank, so a non-blank text is returned as it is.
        return StringUtils.isBlank(label) ? text : label + ": " + text;
    }
}
