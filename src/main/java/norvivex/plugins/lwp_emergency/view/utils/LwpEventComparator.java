/*
 * Orders events by receive timestamp and, for equal timestamps, by user id. For descending order
 * the combined result is negated. Long.compare and Integer.compare return only -1, 0 or 1, so the
 * negation cannot overflow. For timestamps 100 and 200, ascending gives -1 and descending gives 1.
 */
package norvivex.plugins.lwp_emergency.view.utils;

import java.util.Comparator;

import norvivex.plugins.lwp.event.EmergencyEvent;

/**
 * Orders events by their receive time; ascending puts the oldest first, otherwise the newest comes
 * first. Events received at the same time keep a stable order by user id.
 */
public class LwpEventComparator implements Comparator<EmergencyEvent> {

    private final boolean ascending;

    public LwpEventComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(EmergencyEvent first, EmergencyEvent second) {
        int result = Long.compare(first.getReceiveTimestamp(), second.getReceiveTimestamp());
        if (result == 0) {
            result = Integer.compare(first.getUserId(), second.getUserId());
        }
        return ascending ? result : -result;
    }
}
