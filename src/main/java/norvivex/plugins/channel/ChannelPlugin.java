/*
 * Plugin that exposes the channel feature to the rest of the application by wrapping a single
 * ChannelService. The service is registered as a protocol handler before the connection is made.
 * It is started and registered as a global observer on enable, and detached and reset on disable.
 * Nearly every public method forwards to the service, covering channels, multichannels, zones,
 * broadcast lookups and per-channel sound settings. The UI-related plugin hooks return null, so
 * this plugin contributes no view, icon, name, settings page or action views.
 */
package norvivex.plugins.channel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.MultiChannel;
import norvivex.model.User;
import norvivex.model.Zone;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.emergency.EmergencyPlugin;
import norvivex.service.ProtocolProvider;
import norvivex.settings.SettingsPresenter;

public class ChannelPlugin extends Plugin {

    private final static Logger logger = LoggerFactory.getLogger(ChannelPlugin.class.getName());
    /**
     * One service instance per plugin; it lives across enable and disable cycles and is reset
     * rather than replaced.
     */
    private final ChannelService channelService = new ChannelService();
    /**
     * Static, so a call to setDebug on any instance changes the flag for every ChannelPlugin and
     * for other classes in this package that read it.
     */
    protected static boolean DEBUG = false;

    public ChannelPlugin() {
        mWeight = 1000;
    }

    @Override
    public void onBeforeConnected(ProtocolProvider pProvider)
    {
        // Runs before the connection exists, so the service is already in the provider's handler
        // list when protocol traffic starts.
        pProvider.addProtocolHandler(channelService);
    }

    @Override
    public Node getView() {
        return null;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public ProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public SettingsPresenter getSettingsView() {
        return null;
    }

    /**
     * The service is initialized and started before it is registered as an observer, and enabled
     * is set only after all three steps have succeeded.
     */
    @Override
    public void enable() {
        channelService.init();
        channelService.start();
        Globals.SERVICE.registerObserver(channelService);
        enabled = true;
    }

    /**
     * The reverse order of enable: the flag drops first and the observer is removed before
     * stopping, so no new notifications reach the service while it is stopping and being reset.
     */
    @Override
    public void disable() {
        enabled = false;
        Globals.SERVICE.unregisterObserver(channelService);
        channelService.stop();
        channelService.reset();
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }

    /**
     * The result comes from the service; callers should expect no channel for an unknown id, as
     * SearchViewController does with its null check.
     */
    public Channel getChannel(final int channelId) {
        return channelService.getChannel(channelId);
    }

    public List<Channel> getChannels() {
        // Wrapped in a new ArrayList, so callers can add or remove items without touching the
        // service's own collection; the Channel objects themselves are shared.
        return new ArrayList<>(channelService.getChannels());
    }

    /**
     * Collects only the ids; duplicate ids collapse in the set, and an empty channel collection
     * gives an empty set.
     */
    public Set<Integer> getIdSetChannels() {
        final HashSet<Integer> channels = new HashSet<>();
        for (final Channel channel : channelService.getChannels()) {
            channels.add(channel.getId());
        }
        return channels;
    }

    public Channel getCurrentChannel() {
        return channelService.getCurrentChannel();
    }

    public int getDefaultChannelIdForCurrentUser() {
        return channelService.getDefaultChannelIdForCurrentUser();
    }

    public int getDefaultChannelId(final User user) {
        return channelService.getDefaultChannelId(user);
    }

    public void joinChannel(final int channelId, final int userId) {
        channelService.joinChannel(channelId, userId);
    }

    public void joinChannelIfPossible(final int channelId) {
        channelService.joinChannelIfPossible(channelId);
    }

    public void removeAllChannels() {
        channelService.removeAllChannels();
    }

    public MultiChannel getMultiChannel(final int id) {
        return channelService.getMultiChannel(id);
    }

    /**
     * Unlike getChannels and getZones, this passes the service's collection through without
     * wrapping it in a new list.
     */
    public Collection<MultiChannel> getMultiChannels() {
        return channelService.getMultiChannels();
    }

    public void putChannelToMultichannel(final Collection<Integer> channels,
                                         final int multiChannelId) {
        channelService.putChannelToMultichannel(channels, multiChannelId);
    }

    public boolean removeFromMultiChannel(final Channel channel) {
        return channelService.removeFromMultiChannel(channel);
    }

    public boolean removeChannelsFromMultiChannel(final MultiChannel value,
                                                  final List<Integer> channelIds) {
        return channelService.removeChannelsFromMultiChannel(value, channelIds);
    }

    public void addListener(ChannelServiceListener listener) {
        channelService.addListener(listener);
    }

    public void addListener(ZoneServiceListener listener) {
        channelService.addListener(listener);
    }

    public void removeListener(ChannelServiceListener listener) {
        channelService.removeListener(listener);
    }

    public void removeListener(ZoneServiceListener listener) {
        channelService.removeListener(listener);
    }

    public List<Zone> getZones() {
        // Copied into a new list, the same way getChannels does.
        return new ArrayList<>(channelService.getZones());
    }

    public Zone getZone(int id) {
        return channelService.getZone(id);
    }

    public Zone getActiveZone() {
        return channelService.getActiveZone();
    }

    /**
     * The public name is setActiveZone, but the work is done by the service's activateZone.
     */
    public void setActiveZone(final int id) {
        channelService.activateZone(id);
    }


    public boolean channelIsZonePermitted(Channel channel)
    {
        return channelService.channelIsZonePermitted(channel);
    }

    public Channel getBroadcastFrom(
            int srcUserId,
            int destUserId)
    {
        return channelService.getBroadcastFrom(srcUserId, destUserId);
    }

    public Channel isChannelBroadcast(int channelId)
    {
        return channelService.isChannelBroadcast(channelId);
    }

    public boolean channelIsExists(int channelId)
    {
        return channelService.channelIsExists(channelId);
    }

    public boolean isUserIsReallyOnline(int channelId)
    {
        return channelService.isUserIsReallyOnline(channelId);
    }

    public String getActualChannelName(int channelId)
    {
        return channelService.getActualChannelName(channelId);
    }

    public Channel getProbabblyInvisibleChannel(int channelId)
    {
        return  channelService.getProbabblyInvisibleChannel(channelId);
    }

    public boolean isEmergencyChannelForbidden(Channel channel)
    {
        // A null channel counts as forbidden, so callers can pass a lookup result directly without
        // checking it first.
        return channel == null || EmergencyPlugin.isEmergencyChannelForbidden(channel.getId());
    }

    public String userToSpeakedSourceName(User talkingUser)
    {
        return channelService.userToSpeakedSourceName(talkingUser);
    }

    public ChannelSoundSettingRepository.ChannelDeviceEntry getChannelSoundEntry(int channelId)
    {
        return channelService.getChannelSoundEntry(channelId);
    }

    /**
     * Checks whether a volume shortcut string is already in use, through the service's
     * shortAlreadyExists.
     */
    public boolean shortcutVolumeAlreadyExists(String shortCut)
    {
        return channelService.shortAlreadyExists(shortCut);
    }

    /**
     * Forwards all five values to the service and returns whatever success flag it reports.
     */
    public boolean saveChannelSoundSetting(int channelId, String deviceName, int volume, String volumeUp, String volumeDown)
    {
        return channelService.saveChannelSoundSetting(channelId, deviceName, volume, volumeUp, volumeDown);
    }

    public boolean onVolumeShortcut(String shortCut)
    {
        return channelService.onVolumeShortcut(shortCut);
    }

    public boolean isLoadChannelsInProgress()
    {
        return channelService.isInLoadProgress();
    }

    /**
     * Logged at warn level so the change is visible at common log levels; the flag it sets is the
     * static DEBUG field shared by all instances.
     */
    @Override
    public void setDebug(boolean debug) {
        logger.warn("DEBUG MODE {}", debug ? "ON" : "OFF");
        DEBUG = debug;
    }
}
