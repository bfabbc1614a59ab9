/*
 * Receives the journal service's changes: entries received, removed or updated, and the unread
 * count.
 */
package norvivex.plugins.journal.entry;

import java.util.List;

public interface JournalEntryServiceListener {

    void onJournalEntriesReceived(List<JournalEntry> journalEntries);

    void onJournalEntriesRemoved(List<JournalEntry> journalEntries);

    void onJournalEntriesUpdated(List<JournalEntry> journalEntries);

    void onUnreadJournalEntryCountReceived(long count);
}
