/*
 * Gives journal records a total order by creation time, so the list sorts the same way every time.
 */
package norvivex.plugins.server_record.view.missed_calls;

import java.util.Comparator;

import norvivex.dc.common.TimeUtils;
import norvivex.plugins.event_journal.model.UserJournal;

/**
 * Orders user journal records by creation time, then id: oldest first when ascending.
 */
public class MissedCallsComparator implements Comparator<UserJournal> {
    private final boolean ascending;

    public MissedCallsComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(UserJournal first, UserJournal second) {
        int order = Long.compare(TimeUtils.getTimeMillis(first.getCreatedAt()), TimeUtils.getTimeMillis(second.getCreatedAt()));
        if (order == 0) {
            // Equal times fall back to the id: ids 4 and 9 at the same moment sort 4 first when
            // ascending and 9 first when descending.
            order = Integer.compare(first.getId(), second.getId());
        }
        return ascending ? order : -order;
    }
}
