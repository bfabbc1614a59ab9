/*
 * Compares two server records by getBeginAsLong; descending order negates the result, so the
 * newest record sorts first.
 */
package norvivex.plugins.server_record.record;

import java.util.Comparator;

/**
 * Orders server records by their begin: oldest first when ascending.
 */
public class ServerRecordComparator implements Comparator<IServerRecord> {
    private final boolean ascending;

    public ServerRecordComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(IServerRecord first, IServerRecord second) {
        int order = Long.compare(first.getBeginAsLong(), second.getBeginAsLong());
        // Equal begins stay equal in both directions.
        return ascending ? order : -order;
    }
}
