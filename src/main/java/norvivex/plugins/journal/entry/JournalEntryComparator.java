package norvivex.plugins.journal.entry;

import java.util.Comparator;

/**
 * Orders entries by id: oldest first when ascending.
 */
public class JournalEntryComparator implements Comparator<JournalEntry> {
    private final boolean ascending;

    public JournalEntryComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(JournalEntry first, JournalEntry second) {
        int order = Integer.compare(first.getId(), second.getId());
        return ascending ? order : -order;
    }
}
