/*
 * Restriction built from the current user and the picked contact; isValid branches on the
 * contact's type and compares contacts with equals.
 */
package norvivex.plugins.chat2.message.restriction;

import norvivex.plugins.chat2.contact.Contact;
import norvivex.plugins.chat2.contact.ContactType;
import norvivex.plugins.chat2.message.Message;
import norvivex.plugins.chat2.restriction.Restriction;

/**
 * The conversation with the selected contact: for a channel, the messages sent to it; for a user,
 * the messages between that user and the current user.
 */
public class SelectedContactMessagesRestriction implements Restriction<Message> {
    private final Contact currentUser;
    private final Contact selected;

    public SelectedContactMessagesRestriction(Contact currentUser, Contact selected) {
        this.currentUser = currentUser;
        this.selected = selected;
    }

    @Override
    public boolean isValid(Message item) {
        if (selected.getType() == ContactType.CHANNEL) {
            // A channel conversation ignores the sender: any message whose receiver is the channel
            // passes.
            return selected.equals(item.getReceiver());
        }
        // For a user, && binds before ||, so two sender and receiver pairs pass: with current user
        // 1 and selected user 5, messages from 5 to 1 and from 1 to 5 pass, while one from 5 to 3
        // does not.
        return selected.equals(item.getSender()) && currentUser.equals(item.getReceiver())
                || currentUser.equals(item.getSender()) && selected.equals(item.getReceiver());
    }
}
