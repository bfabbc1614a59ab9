/*
 * Observers implement these four callbacks to hear of requests received, updated or removed, and
 * of the unread count; each list callback also carries a boolean flag.
 */
package norvivex.plugins.call_queue.entry;

import java.util.List;

/**
 * Changes of the call-request queue held by CallQueueEntryService.
 */
public interface CallQueueEntryServiceListener {
    void onCallQueueEntriesReceived(List<CallQueueEntry> callQueueEntries, boolean isNewList);

    void onCallQueueEntriesUpdated(List<CallQueueEntry> callQueueEntries, boolean isInProgress);

    void onCallQueueEntriesRemoved(List<CallQueueEntry> callQueueEntries, boolean remove);

    void onUnreadCallQueueEntryCountReceived(long count);
}
