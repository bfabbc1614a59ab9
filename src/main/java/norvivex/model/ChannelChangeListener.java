/*
 * Lets an observer hear which single field of a channel changed.
 */
package norvivex.model;

/**
 * Told when a channel changed; field is one of the Channel.FIELD_ constants.
 */
public interface ChannelChangeListener {
    void onChannelChanged(Channel channel, int field);
}
