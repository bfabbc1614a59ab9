/*
 * Orders message history entries for the list so that the most recent entry comes first.
 */
package norvivex.plugins.record.view.list_messages;

import java.util.Comparator;

import norvivex.plugins.record.datastorage.messages.MessageHistory;

/** Newest first: by date, then by id. */
public class MessageHistoryComparator implements Comparator<MessageHistory> {
    @Override
    public int compare(MessageHistory a, MessageHistory b) {
        int byDate = Long.compare(b.getDate(), a.getDate());
        // Messages with the same date fall back to the higher id first.
        return byDate != 0 ? byDate : Long.compare(b.getId(), a.getId());
    }
}
