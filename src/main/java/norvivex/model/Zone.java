/*
 * Immutable id and name of a zone, with the ids of its channels kept in insertion order and
 * deduplicated by the set.
 */
package norvivex.model;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A zone: a named set of channels the dispatcher may switch to as a whole.
 */
public class Zone {
    private final int id;
    private final String name;
    private final Set<Integer> channels = new LinkedHashSet<>();

    public Zone(int id, String name, Collection<Integer> channelIds) {
        this.id = id;
        this.name = name;
        this.channels.addAll(channelIds);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Ids of the zone's channels. */
    public Collection<Integer> getChannels() {
        // Returns the live set, not a copy, so changes made by callers show up in the zone.
        return channels;
    }
}
