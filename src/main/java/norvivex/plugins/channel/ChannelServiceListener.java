/*
 * Callbacks ChannelService calls in registration order; onChannelUpdated also fires when a
 * channel's multi-channel membership changes.
 */
package norvivex.plugins.channel;

import norvivex.model.Channel;

/**
 * Told about channels the server adds, changes and removes.
 */
public interface ChannelServiceListener {

    void onChannelAdded(Channel channel);

    void onChannelUpdated(Channel channel);

    void onChannelRemoved(Channel channel);

    /**
     * All channels were dropped at once, for example on disconnect; no single removals follow.
     */
    default void removeAllChannels() {
    }
}
