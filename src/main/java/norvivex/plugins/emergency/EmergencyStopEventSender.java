/*
 * Remembers the channels whose "emergency" config holds the current user's id. It calls the
 * plugin's stop event when such a channel loses that mark or is removed. Adding or marking a
 * channel only records it, and no event is sent when an emergency starts.
 */
package norvivex.plugins.emergency;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.channel.ChannelServiceListener;

/**
 * Sends the LWP stop event of the own emergency once its channel ends: the channel is removed or no
 * longer names the current user as the emergent one.
 */
class EmergencyStopEventSender implements ChannelServiceListener {

    private final EmergencyPlugin emergencyPlugin;
    /**
     * Channels whose emergency belongs to the current user.
     */
    private final Set<Integer> ownEmergencyChannelIds = ConcurrentHashMap.newKeySet();

    EmergencyStopEventSender(EmergencyPlugin emergencyPlugin) {
        this.emergencyPlugin = emergencyPlugin;
    }

    private static boolean isOwnEmergency(Channel channel) {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        // Ids are compared as text, so user id 42 matches the config value "42". With no current
        // user, no channel counts as the user's own.
        return currentUser != null && String.valueOf(currentUser.getId()).equals(channel.getConfig("emergency"));
    }

    @Override
    public void onChannelAdded(Channel channel) {
        if (isOwnEmergency(channel)) {
            ownEmergencyChannelIds.add(channel.getId());
        }
    }

    @Override
    public void onChannelUpdated(Channel channel) {
        if (isOwnEmergency(channel)) {
            ownEmergencyChannelIds.add(channel.getId());
        } else if (ownEmergencyChannelIds.remove(channel.getId())) {
            emergencyPlugin.sendEmergencyStopEvent();
        }
    }

    @Override
    public void onChannelRemoved(Channel channel) {
        if (ownEmergencyChannelIds.remove(channel.getId())) {
            emergencyPlugin.sendEmergencyStopEvent();
        }
    }

    @Override
    public void removeAllChannels() {
        // Clearing sends no stop event for the channels still recorded.
        ownEmergencyChannelIds.clear();
    }
}
