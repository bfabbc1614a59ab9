/*
 * Orders position history entries for the list so that the most recent entry comes first.
 */
package norvivex.plugins.record.view.list_positions;

import java.util.Comparator;

import norvivex.plugins.record.datastorage.positions.PositionHistory;

/** Newest first: by date, then by id. */
public class PositionHistoryComparator implements Comparator<PositionHistory> {
    @Override
    public int compare(PositionHistory a, PositionHistory b) {
        int byDate = Long.compare(b.getDate(), a.getDate());
        // Positions with the same date fall back to the higher id first.
        return byDate != 0 ? byDate : Long.compare(b.getId(), a.getId());
    }
}
