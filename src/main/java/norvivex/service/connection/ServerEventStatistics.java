/*
 * Collects per-name event counts and data lengths under one lock and turns them into a single
 * summary line on demand, clearing them so each report covers only the period since the previous
 * drain or since construction.
 */
package norvivex.service.connection;

import java.util.Map;
import java.util.TreeMap;

/**
 * Counts the server events delivered per event name (and their data bytes) between two reports.
 */
public class ServerEventStatistics {
    /**
     * Sorted by name, so the report lists events alphabetically; each array holds the event count
     * at [0] and the summed data length in chars at [1].
     */
    private final Map<String, long[]> counts = new TreeMap<>();
    private long since;

    public ServerEventStatistics(long nowMs) {
        this.since = nowMs;
    }

    public synchronized void record(String name, String data, long atMs) {
        // A null name is counted under the key "null"; null data counts as an event of length 0.
        long[] entry = counts.computeIfAbsent(String.valueOf(name), key -> new long[2]);
        entry[0]++;
        entry[1] += data != null ? data.length() : 0;
    }

    /**
     * The report of the events since the last one, or null when there were none; starts a new
     * period either way.
     */
    public synchronized String drainToReport(long nowMs) {
        long periodMs = nowMs - since;
        // The period restarts even when null is returned, so an empty period is never carried into
        // the next report.
        since = nowMs;
        if (counts.isEmpty()) {
            return null;
        }
        StringBuilder report = new StringBuilder("Server events in the last ").append(periodMs).append(" ms:");
        long total = 0;
        for (Map.Entry<String, long[]> entry : counts.entrySet()) {
            total += entry.getValue()[0];
            // Example: two "a" events of 10 and 5 chars and one "b" event with null data over
            // 60000 ms give "Server events in the last 60000 ms: a=2 (15 chars) b=1 (0 chars),
            // total 3".
            report.append(' ').append(entry.getKey()).append('=').append(entry.getValue()[0])
                    .append(" (").append(entry.getValue()[1]).append(" chars)");
        }
        report.append(", total ").append(total);
        counts.clear();
        return report.toString();
    }
}
