/*
 * Holds a group id and the ids of the channels it joins, kept in insertion order with duplicates
 * removed by the set.
 */
package norvivex.model;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Several channels joined so the dispatcher talks to all of them at once.
 */
public class MultiChannel {
    private final int id;
    private final Set<Integer> channels = new LinkedHashSet<>();

    public MultiChannel(int id, Collection<Integer> channelIds) {
        this.id = id;
        // Duplicate ids in the input collapse to one entry, and a null collection throws.
        this.channels.addAll(channelIds);
    }

    public int getId() {
        return id;
    }

    /** Ids of the joined channels. */
    public Collection<Integer> getChannels() {
        // Returns the live set, not a copy, so a caller that changes it changes this group.
        return channels;
    }
}
