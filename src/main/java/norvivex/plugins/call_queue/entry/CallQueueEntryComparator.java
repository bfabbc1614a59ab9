/*
 * Three-key ordering in which each key decides only when the earlier keys tie; the constructor
 * flag reverses only the final id key.
 */
package norvivex.plugins.call_queue.entry;

import java.util.Comparator;

/**
 * Orders the queue: open requests before closed ones, high priority before normal, then by id
 * (newest first when descending).
 */
public class CallQueueEntryComparator implements Comparator<CallQueueEntry> {
    private final boolean descending;

    public CallQueueEntryComparator(boolean descending) {
        this.descending = descending;
    }

    @Override
    public int compare(CallQueueEntry a, CallQueueEntry b) {
        // Boolean.compare puts false before true, so a request whose status is not "closed" (case
        // ignored, null included) sorts ahead.
        int closed = Boolean.compare("closed".equalsIgnoreCase(a.getStatus()), "closed".equalsIgnoreCase(b.getStatus()));
        if (closed != 0) {
            return closed;
        }
        // The operands are swapped so that priority 1 comes first: a at 1 and b at 0 gives
        // compare(false, true) = -1.
        int priority = Boolean.compare(b.getPriority() == 1, a.getPriority() == 1);
        if (priority != 0) {
            return priority;
        }
        // With ids 5 and 9, descending returns compare(9, 5) > 0, so 9 sorts first.
        return descending ? Long.compare(b.getId(), a.getId()) : Long.compare(a.getId(), b.getId());
    }
}
