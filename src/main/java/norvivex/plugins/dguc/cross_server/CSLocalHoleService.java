/*
 * Builds a map from each channel to the channels it shares a connection with, and answers lookups
 * from that map. setCSConnections replaces the connection list and rebuilds at once; later changes
 * to the list are not seen until rebuildLocalHoleMap runs again. Rebuild and lookup are
 * synchronized on the instance, so a lookup never sees a half-built map.
 */
package norvivex.plugins.dguc.cross_server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import norvivex.plugins.dguc.cross_server.service_connection.CSConnectionDto;

/**
 * Which channels are joined with which through the cross-server connections: for each channel of a
 * connection point, the channels of the other points of its connections.
 */
public class CSLocalHoleService {

    private ObservableList<CSConnectionDto> connections = FXCollections.observableArrayList();
    private final Map<Integer, List<Integer>> linked = new HashMap<>();

    public void setCSConnections(ObservableList<CSConnectionDto> connections) {
        this.connections = connections;
        rebuildLocalHoleMap();
    }

    public synchronized void rebuildLocalHoleMap() {
        linked.clear();
        // Iterating a copy keeps the loop independent of changes made to the shared list while the
        // rebuild runs.
        for (CSConnectionDto connection : new ArrayList<>(connections)) {
            if (connection.getPoints() == null) {
                continue;
            }
            for (CSConnectionDto.CSConnectionPointDto point : connection.getPoints()) {
                if (point.getChannelId() == null) {
                    continue;
                }
                // Example: a connection with points on channels 5, 7 and 9 gives 5→[7, 9], 7→[5,
                // 9] and 9→[5, 7]. A second connection joining 5 and 7 adds nothing, because the
                // contains check keeps each id once and a point never lists its own channel.
                List<Integer> others = linked.computeIfAbsent(point.getChannelId(), id -> new ArrayList<>());
                for (CSConnectionDto.CSConnectionPointDto other : connection.getPoints()) {
                    Integer channelId = other.getChannelId();
                    if (channelId != null && !channelId.equals(point.getChannelId()) && !others.contains(channelId)) {
                        others.add(channelId);
                    }
                }
            }
        }
    }

    public synchronized List<Integer> getLinkedChannelIds(int channelId) {
        // An unknown channel gives an empty list, and the copy lets callers change the result
        // without touching the map.
        return new ArrayList<>(linked.getOrDefault(channelId, List.of()));
    }
}
