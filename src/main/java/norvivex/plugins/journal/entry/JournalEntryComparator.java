/*
 * Sorts journal entries by creation time, converted with TimeUtils, with the id breaking ties.
 * Descending simply negates the result.
 */
package norvivex.plugins.journal.entry;

import java.util.Comparator;

import norvivex.dc.common.TimeUtils;

/**
 * Orders journal entries by creation time, then id: oldest first when ascending.
 */
public class JournalEntryComparator implements Comparator<JournalEntry> {
    private final boolean ascending;

    public JournalEntryComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(JournalEntry first, JournalEntry second) {
        int order = Long.compare(TimeUtils.getTimeMillis(first.getCreateDateTime()),
                TimeUtils.getTimeMillis(second.getCreateDateTime()));
        if (order == 0) {
            // Entries with equal timestamps, e.g. ids 7 and 9, sort 7 before 9 ascending and 9
            // before 7 descending.
            order = Integer.compare(first.getId(), second.getId());
        }
        return ascending ? order : -order;
    }
}
