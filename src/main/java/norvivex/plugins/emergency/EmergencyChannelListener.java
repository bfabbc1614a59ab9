/*
 * Tracks which channel ids are emergency channels, so that onEmergency fires only on changes of
 * state: once when a channel becomes an emergency, and once when it stops being one or is removed.
 * onUpdated fires for every update of an emergency channel, including the update that made it one,
 * and it fires after onEmergency.
 */
package norvivex.plugins.emergency;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import norvivex.model.Channel;
import norvivex.plugins.channel.ChannelServiceListener;

/**
 * Reports emergency channels: onEmergency when a channel becomes an emergency channel and again
 * when it stops being one or is removed, onUpdated for every change of an emergency channel.
 */
class EmergencyChannelListener implements ChannelServiceListener {

    private final Consumer<Channel> onEmergency;
    private final Consumer<Channel> onUpdated;
    private final Set<Integer> emergencyChannelIds = ConcurrentHashMap.newKeySet();

    EmergencyChannelListener(Consumer<Channel> onEmergency, Consumer<Channel> onUpdated) {
        this.onEmergency = onEmergency;
        this.onUpdated = onUpdated;
    }

    @Override
    public void onChannelAdded(Channel channel) {
        // An added emergency channel is reported through onEmergency only, and onUpdated is not
        // called for it. The set's add returns false for a known id, so repeating the add fires
        // nothing.
        if (EmergencyPlugin.isChannelEmergency(channel) && emergencyChannelIds.add(channel.getId())) {
            onEmergency.accept(channel);
        }
    }

    @Override
    public void onChannelUpdated(Channel channel) {
        if (EmergencyPlugin.isChannelEmergency(channel)) {
            if (emergencyChannelIds.add(channel.getId())) {
                onEmergency.accept(channel);
            }
            onUpdated.accept(channel);
        } else if (emergencyChannelIds.remove(channel.getId())) {
            onEmergency.accept(channel);
        }
    }

    @Override
    public void onChannelRemoved(Channel channel) {
        if (emergencyChannelIds.remove(channel.getId())) {
            onEmergency.accept(channel);
        }
    }

    @Override
    public void removeAllChannels() {
        // Clearing sends no callbacks, so the channels tracked at that moment are not reported as
        // ended.
        emergencyChannelIds.clear();
    }
}
