/*
 * Binds the shared CountCondition to CallQueueEntry so a count limit can join the call-queue
 * restrictions; the count passes straight to the base.
 */
package norvivex.plugins.call_queue.restriction.condition;

import norvivex.dc.common.restriction.condition.CountCondition;
import norvivex.plugins.call_queue.entry.CallQueueEntry;

/**
 * The number of call requests to fetch.
 */
public class CountConditionQ extends CountCondition<CallQueueEntry> {
    public CountConditionQ(int count) {
        super(count);
    }
}
