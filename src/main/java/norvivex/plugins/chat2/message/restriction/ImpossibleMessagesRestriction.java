/*
 * Restriction whose test rejects every message, so a list filtered by it stays empty whatever the
 * message manager holds.
 */
package norvivex.plugins.chat2.message.restriction;

import norvivex.plugins.chat2.message.Message;
import norvivex.plugins.chat2.restriction.Restriction;

/**
 * Lets no message through: the list with no conversation picked.
 */
public class ImpossibleMessagesRestriction implements Restriction<Message> {
    @Override
    public boolean isValid(Message item) {
        return false;
    }
}
