/*
 * Keeps the session's channel table in step with the server. handleMessage parses ChannelState and
 * ChannelRemove messages: onChannelState creates or refreshes Channel objects, and onChannelRemove
 * moves them into removedChannels, each step then telling the ChannelServiceListeners. The
 * multi-channel and zone maps hang off the same channel ids. The sound-setting repository feeds
 * device and volume into channels as they appear or as settings are saved. init must run before
 * start, since start uses the repository; loadZones runs at start and again whenever the current
 * user's config changes.
 */
package norvivex.plugins.channel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.protobuf.InvalidProtocolBufferException;

import de.vontis.vontis.NorvivexProto;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.ExceptionUtils;
import norvivex.model.Channel;
import norvivex.model.MultiChannel;
import norvivex.model.User;
import norvivex.model.Zone;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.emergency.EmergencyPlugin;
import norvivex.service.LifecycleService;
import norvivex.service.MessageType;
import norvivex.service.NorvivexService;
import norvivex.service.ProtocolContext;

/**
 * The channels of the session. Keeps the channel objects up to date from the server's ChannelState
 * and ChannelRemove messages and tells the listeners; joins channels by sending the user's new
 * state. Also keeps the multi-channels (channels spoken to together), the zones of the current
 * user (user config "zones": [{"id", "name", "channels": [ids]}]) and the stored per-channel sound
 * settings.
 */
public class ChannelService extends ProtocolHandler implements LifecycleService, NorvivexService.UserObserver {

    private static final Logger logger = LoggerFactory.getLogger(ChannelService.class.getName());
    private static final Gson gson = new GsonBuilder().create();
    /**
     * Key of the current user's config that holds the zones JSON read by loadZones.
     */
    static final String CONFIG_ZONES = "zones";
    /** Percent a channel's volume up or down shortcut changes its volume by. */
    static final int VOLUME_STEP = 10;
    /** A channel's volume without stored settings, as a new Channel has it. */
    static final int DEFAULT_VOLUME = 100;

    /**
     * Channels the server currently reports, by id; getChannels hands out a live view of its
     * values.
     */
    private final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    /**
     * Channels the server removed in this session, so names of old calls can still be shown.
     */
    private final Map<Integer, Channel> removedChannels = new ConcurrentHashMap<>();
    /**
     * Multi-channels by id; removeChannelsFromMultiChannel drops one as soon as it holds no
     * channels.
     */
    private final Map<Integer, MultiChannel> multiChannels = new ConcurrentHashMap<>();
    /**
     * Zones in config order, which the LinkedHashMap keeps; getZones holds the map's lock while
     * copying, as iteration over a synchronized map requires.
     */
    private final Map<Integer, Zone> zones = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Copy-on-write lists let a listener add or remove itself while a notification loop runs over
     * the list.
     */
    private final List<ChannelServiceListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ZoneServiceListener> zoneListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because activateZone and loadZones set it while channelIsZonePermitted reads it
     * without a lock; readers copy it into a local first, so one check sees a single zone.
     */
    private volatile Zone activeZone;
    /**
     * Created in init unless it was set before; getChannelSoundEntry and shortAlreadyExists return
     * null or false while it is unset.
     */
    private ChannelSoundSettingRepository soundSettingRepository;

    /**
     * Shape of one element of the zones JSON, filled by Gson through the field names id, name and
     * channels.
     */
    private static final class ZoneEntry {
        int id;
        String name;
        List<Integer> channels;
    }

    // ------------------------------------------------------------------ lifecycle

    @Override
    public void init() {
        // Keeps a repository set before init instead of replacing it.
        if (soundSettingRepository == null) {
            soundSettingRepository = new ChannelSoundSettingRepository();
        }
    }

    /**
     * Applies the stored sound settings to the known channels and loads the zones.
     */
    @Override
    public void start() {
        // Without a current user no sound settings are loaded. Channels that arrived before start
        // get their stored device and volume here; later ones get them in onChannelState.
        if (Globals.SERVICE.getUserManager().getCurrentUser() != null) {
            soundSettingRepository.initListSoundChannelSettings();
            channels.values().forEach(this::applySoundSetting);
        }
        // Runs even without a current user, in which case it clears the zones.
        loadZones();
    }

    @Override
    public void stop() {
    }

    /**
     * Forgets the session's channels, multi-channels and zones; the listeners stay.
     */
    @Override
    public void reset() {
        // Goes through removeAllChannels, so channel listeners get a single removeAllChannels
        // call; zone listeners are not told of the cleared zones.
        removeAllChannels();
        removedChannels.clear();
        multiChannels.clear();
        zones.clear();
        activeZone = null;
    }

    // ------------------------------------------------------------------ protocol

    @Override
    public void handleMessage(MessageType type, byte[] protoBufMessage, ProtocolContext context) {
        // Other message types are ignored, and a message that fails to parse is logged and dropped
        // with no state change.
        try {
            if (type == MessageType.ChannelState) {
                onChannelState(NorvivexProto.ChannelState.parseFrom(protoBufMessage));
            } else if (type == MessageType.ChannelRemove) {
                onChannelRemove(NorvivexProto.ChannelRemove.parseFrom(protoBufMessage).getChannelId());
            }
        } catch (InvalidProtocolBufferException e) {
            logger.error(ExceptionUtils.buildStackTrace(e));
        }
    }

    private void onChannelState(NorvivexProto.ChannelState state) {
        // A known id is updated in place, so code holding the Channel object sees the new values;
        // an unknown id creates a new Channel.
        Channel channel = channels.get(state.getChannelId());
        boolean isNew = channel == null;
        if (isNew) {
            channel = new Channel(state.getChannelId(), state.getName());
        }
        Map<String, String> configs = new HashMap<>();
        for (NorvivexProto.KeyValue keyValue : state.getConfigList()) {
            configs.put(keyValue.getKey(), keyValue.getValue());
        }
        // Compared before setConfigs overwrites the old map, so FIELD_CONFIG fires only when a key
        // or value really changed.
        boolean configChanged = !configs.equals(channel.getConfigs());
        channel.setName(state.getName());
        channel.setParentId(state.getParent());
        channel.setTemporary(state.getTemporary());
        channel.setPermissions(state.getCanEnter(), state.getCanListen(), state.getCanSpeak());
        channel.setCreateTime(state.getCreateTime());
        channel.setConfigs(configs);

        if (isNew) {
            // A channel id that comes back after a ChannelRemove leaves removedChannels, so the
            // stale object is no longer returned by getProbabblyInvisibleChannel.
            removedChannels.remove(channel.getId());
            // Stored device and volume are applied before the channel is put in the map and
            // announced, so listeners never see it with default sound values.
            applySoundSetting(channel);
            channels.put(channel.getId(), channel);
            for (ChannelServiceListener listener : listeners) {
                listener.onChannelAdded(channel);
            }
        } else {
            // Field events reach the channel's own observers before the service listeners hear of
            // the update.
            channel.fireChanged(Channel.FIELD_STATE);
            if (configChanged) {
                channel.fireChanged(Channel.FIELD_CONFIG);
            }
            for (ChannelServiceListener listener : listeners) {
                listener.onChannelUpdated(channel);
            }
        }
    }

    private void onChannelRemove(int channelId) {
        // A remove for an unknown or already removed id does nothing.
        Channel channel = channels.remove(channelId);
        if (channel == null) {
            return;
        }
        // The object stays in removedChannels, marked removed, so old calls can still resolve its
        // name.
        channel.setRemoved(true);
        removedChannels.put(channelId, channel);
        // Runs after the channel left the channels map, so notifyUpdated finds nothing for it and
        // listeners get only onChannelRemoved. A multi-channel left empty is dropped.
        removeFromMultiChannel(channel);
        for (ChannelServiceListener listener : listeners) {
            listener.onChannelRemoved(channel);
        }
    }

    /**
     * Leaves the channel's current device and volume untouched when nothing is stored for it.
     */
    private void applySoundSetting(Channel channel) {
        ChannelSoundSettingRepository.ChannelDeviceEntry entry = getChannelSoundEntry(channel.getId());
        if (entry != null) {
            channel.setAudioDeviceName(entry.getDeviceName());
            channel.setVolumeLevel(entry.getVolumeLevel());
        }
    }

    // ------------------------------------------------------------------ channels

    public Channel getChannel(int channelId) {
        return channels.get(channelId);
    }

    /**
     * A live view: later adds and removes show through it, and iterating it never throws
     * ConcurrentModificationException.
     */
    public Collection<Channel> getChannels() {
        return channels.values();
    }

    public Channel getCurrentChannel() {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        return currentUser != null ? currentUser.getChannel() : null;
    }

    public int getDefaultChannelIdForCurrentUser() {
        return getDefaultChannelId(Globals.SERVICE.getUserManager().getCurrentUser());
    }

    /**
     * The user's channel, else the user's last static channel, else the root channel 0.
     */
    public int getDefaultChannelId(User user) {
        if (user == null) {
            return 0;
        }
        if (user.getChannel() != null) {
            return user.getChannel().getId();
        }
        // A negative last static id means none. For a user with no channel, a last static id of 7
        // gives 7, and -1 gives 0.
        return user.getLastStaticChannelId() >= 0 ? user.getLastStaticChannelId() : 0;
    }

    /**
     * Moves the user (the current user for -1) into the channel.
     */
    public void joinChannel(int channelId, int userId) {
        // -1 selects the current user; any other id is looked up among all users.
        User user = userId == -1 ? Globals.SERVICE.getUserManager().getCurrentUser() : Globals.SERVICE.getUserManager().getUser(userId);
        if (user == null) {
            logger.warn("join channel {}: unknown user {}", channelId, userId);
            return;
        }
        // Only the request is sent here and nothing local changes; the channel is not checked for
        // existence or permission as joinChannelIfPossible does.
        NorvivexProto.UserState.Builder userState = NorvivexProto.UserState.newBuilder()
                .setUserId(user.getId())
                .setSession(user.getSession())
                .setChannelId(channelId);
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.UserState, userState);
    }

    /**
     * Moves the current user into the channel if it exists, may be entered and is not the current
     * one already.
     */
    public void joinChannelIfPossible(int channelId) {
        Channel channel = channels.get(channelId);
        Channel currentChannel = getCurrentChannel();
        // A null current channel does not block the join; only the same channel, an unknown one or
        // one that cannot be entered does.
        if (channel == null || !channel.canEnter() || (currentChannel != null && currentChannel.getId() == channelId)) {
            return;
        }
        joinChannel(channelId, -1);
    }

    public void removeAllChannels() {
        // Channels are marked removed but are not put into removedChannels, so afterwards
        // getProbabblyInvisibleChannel finds none of them.
        channels.values().forEach(channel -> channel.setRemoved(true));
        channels.clear();
        for (ChannelServiceListener listener : listeners) {
            listener.removeAllChannels();
        }
    }

    public boolean channelIsExists(int channelId) {
        return channels.containsKey(channelId);
    }

    /**
     * The channel if it is a broadcast channel, else null.
     */
    public Channel isChannelBroadcast(int channelId) {
        Channel channel = channels.get(channelId);
        return channel != null && channel.isBroadcast() ? channel : null;
    }

    /**
     * The broadcast channel the source user created for the destination user (listed in
     * "broadcast_user"), or null.
     */
    public Channel getBroadcastFrom(int srcUserId, int destUserId) {
        for (Channel channel : channels.values()) {
            // The first match in map order wins. A channel matches when it has the broadcast flag,
            // its config names the source user as creator, and the destination id is in the comma
            // list of broadcast_user.
            if (channel.isBroadcast() && getCreatorId(channel) == srcUserId
                    && parseIds(channel.getConfig("broadcast_user")).contains(destUserId)) {
                return channel;
            }
        }
        return null;
    }

    private static int getCreatorId(Channel channel) {
        // call_extra_info is tried before dynamic_call_config, and the first one with a non-null
        // creatorId decides.
        for (String key : new String[]{"call_extra_info", "dynamic_call_config"}) {
            String config = channel.getConfig(key);
            if (StringUtils.isBlank(config)) {
                continue;
            }
            try {
                // A config that is not a JSON object, or whose creatorId is not a number, throws
                // and is caught below, so the next key is tried.
                JsonObject object = JsonParser.parseString(config).getAsJsonObject();
                if (object.has("creatorId") && !object.get("creatorId").isJsonNull()) {
                    return object.get("creatorId").getAsInt();
                }
            } catch (RuntimeException e) {
                logger.warn("bad '{}' of channel {}", key, channel.getId());
            }
        }
        // -1 when neither config names a creator.
        return -1;
    }

    private static List<Integer> parseIds(String value) {
        List<Integer> ids = new ArrayList<>();
        if (value != null) {
            // Only parts made of digits after trimming count, so signs, blanks and words are
            // skipped: "12, 5,x" gives [12, 5].
            for (String part : value.split(",")) {
                if (StringUtils.isNumeric(part.trim())) {
                    ids.add(Integer.parseInt(part.trim()));
                }
            }
        }
        return ids;
    }

    /**
     * Whether an online user is in the channel.
     */
    public boolean isUserIsReallyOnline(int channelId) {
        // Scans every known user, and the first online one in the channel ends the scan.
        for (User user : Globals.SERVICE.getUserManager().getUsers()) {
            if (user.isOnline() && user.getChannel() != null && user.getChannel().getId() == channelId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The channel, also when the server removed it earlier in this session; null if never seen.
     */
    public Channel getProbabblyInvisibleChannel(int channelId) {
        Channel channel = channels.get(channelId);
        // A live channel wins over a removed one with the same id.
        return channel != null ? channel : removedChannels.get(channelId);
    }

    public String getActualChannelName(int channelId) {
        Channel channel = getProbabblyInvisibleChannel(channelId);
        return channel != null ? channel.getName() : null;
    }

    /**
     * The name to show for a talker: the alias if the user has one, else the name.
     */
    public String userToSpeakedSourceName(User talkingUser) {
        if (talkingUser == null) {
            return null;
        }
        // A blank alias counts as none and falls back to the name.
        return StringUtils.isNotBlank(talkingUser.getNameAlias()) ? talkingUser.getNameAlias() : talkingUser.getName();
    }

    public boolean isInLoadProgress() {
        return Globals.SERVICE.getServiceState() == NorvivexService.STATE_LOGGING_IN;
    }

    public void addListener(ChannelServiceListener listener) {
        // The same listener is registered at most once, so a single removeListener call is enough.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ChannelServiceListener listener) {
        listeners.remove(listener);
    }

    // ------------------------------------------------------------------ sound settings

    public ChannelSoundSettingRepository.ChannelDeviceEntry getChannelSoundEntry(int channelId) {
        // Null until init has created the repository.
        return soundSettingRepository != null ? soundSettingRepository.getDeviceEntry(channelId) : null;
    }

    public boolean shortAlreadyExists(String shortCut) {
        return soundSettingRepository != null && soundSettingRepository.shortAlreadyExists(shortCut);
    }

    /**
     * Stores the channel's sound settings and applies them to the channel and to its voice playing
     * now. Without a device the stored settings are dropped: the channel plays on the voice output
     * of the audio settings again.
     */
    public boolean saveChannelSoundSetting(int channelId, String deviceName, int volume, String volumeUp, String volumeDown) {
        // Blank counts as no device, so an empty or whitespace name also drops the stored
        // settings.
        boolean noDevice = StringUtils.isBlank(deviceName);
        boolean saved = noDevice ? soundSettingRepository.remove(channelId)
                : soundSettingRepository.update(channelId, deviceName, volume, volumeUp, volumeDown);
        // A setting saved for a channel that is not live only changes the stored settings; the
        // channel picks it up through applySoundSetting when it appears.
        Channel channel = channels.get(channelId);
        if (saved && channel != null) {
            // Read before the setter runs, so the audio engine is given both the old and the new
            // device.
            String oldDevice = channel.getAudioDeviceName();
            channel.setAudioDeviceName(noDevice ? null : deviceName);
            // Dropping the settings resets the volume to the default of 100 and leaves no device
            // on the channel.
            channel.setVolumeLevel(noDevice ? DEFAULT_VOLUME : volume);
            Globals.SERVICE.getAudioEngine().onHotChannelSoundChange(channel.getAudioDeviceName(),
                    (double) channel.getVolumeLevel(), oldDevice, channelId);
        }
        return saved;
    }

    /**
     * A channel's volume up or down shortcut: its volume moves by VOLUME_STEP, within 0 to 100, and
     * is stored. False when the key is no channel's shortcut.
     */
    public boolean onVolumeShortcut(String shortCut) {
        Map<Integer, ChannelSoundSettingRepository.ChannelDeviceEntry> entries = soundSettingRepository.getListChannelSoundSetting();
        if (shortCut == null || entries == null) {
            return false;
        }
        for (ChannelSoundSettingRepository.ChannelDeviceEntry entry : entries.values()) {
            // Up is checked before down, and the first entry carrying the key wins.
            int step = shortCut.equals(entry.getVolumeUp()) ? VOLUME_STEP : shortCut.equals(entry.getVolumeDown()) ? -VOLUME_STEP : 0;
            if (step != 0) {
                // Clamped to 0..100: 95 stepped up gives 100, and 5 stepped down gives 0.
                int volume = Math.max(0, Math.min(100, entry.getVolumeLevel() + step));
                // Saved with the entry's own device and keys, so only the volume changes, and a
                // live channel follows through saveChannelSoundSetting.
                return saveChannelSoundSetting(entry.getChannelId(), entry.getDeviceName(), volume,
                        entry.getVolumeUp(), entry.getVolumeDown());
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ multi-channels

    public MultiChannel getMultiChannel(int id) {
        return multiChannels.get(id);
    }

    public Collection<MultiChannel> getMultiChannels() {
        // A copy, so callers may iterate it while the map changes.
        return new ArrayList<>(multiChannels.values());
    }

    /**
     * Puts the channels into the multi-channel (created if new); a channel leaves any other
     * multi-channel it was in.
     */
    public void putChannelToMultichannel(Collection<Integer> channelIds, int multiChannelId) {
        // Iterates a copy because removeChannelsFromMultiChannel may drop emptied multi-channels
        // from the map during the loop.
        for (MultiChannel other : new ArrayList<>(multiChannels.values())) {
            if (other.getId() != multiChannelId) {
                // Suppose multi-channel 1 holds channels 3 and 4: putting [4] into 2 leaves 1 with
                // {3}, and if 1 had held only 4 it would be dropped.
                removeChannelsFromMultiChannel(other, new ArrayList<>(channelIds));
            }
        }
        // An unknown id starts a new multi-channel, which is created even when the id list is
        // empty.
        MultiChannel multiChannel = multiChannels.computeIfAbsent(multiChannelId, id -> new MultiChannel(id, Collections.emptyList()));
        multiChannel.getChannels().addAll(channelIds);
        // Listeners hear of every given channel, including ones already in this multi-channel and
        // ones already announced by the removal above.
        notifyUpdated(channelIds);
    }

    public boolean removeFromMultiChannel(Channel channel) {
        boolean removed = false;
        for (MultiChannel multiChannel : new ArrayList<>(multiChannels.values())) {
            if (multiChannel.getChannels().contains(channel.getId())) {
                // The |= makes the result true if any multi-channel lost the channel.
                removed |= removeChannelsFromMultiChannel(multiChannel, Collections.singletonList(channel.getId()));
            }
        }
        return removed;
    }

    /**
     * A multi-channel left without channels is dropped.
     */
    public boolean removeChannelsFromMultiChannel(MultiChannel multiChannel, List<Integer> channelIds) {
        if (multiChannel == null) {
            return false;
        }
        boolean removed = multiChannel.getChannels().removeAll(channelIds);
        // Checked whether or not anything was removed, so an already empty multi-channel passed in
        // is dropped too.
        if (multiChannel.getChannels().isEmpty()) {
            multiChannels.remove(multiChannel.getId());
        }
        if (removed) {
            // Only a real change is announced, and ids not in channels are skipped by
            // notifyUpdated.
            notifyUpdated(channelIds);
        }
        return removed;
    }

    private void notifyUpdated(Collection<Integer> channelIds) {
        for (Integer channelId : channelIds) {
            Channel channel = channels.get(channelId);
            if (channel != null) {
                listeners.forEach(listener -> listener.onChannelUpdated(channel));
            }
        }
    }

    // ------------------------------------------------------------------ zones

    public List<Zone> getZones() {
        // Iterating a synchronized map needs its lock, and the copy lets callers use the list
        // freely afterwards.
        synchronized (zones) {
            return new ArrayList<>(zones.values());
        }
    }

    public Zone getZone(int id) {
        return zones.get(id);
    }

    public Zone getActiveZone() {
        return activeZone;
    }

    /**
     * Makes the zone active; an unknown id leaves no zone active.
     */
    public void activateZone(int id) {
        // Listeners are told on every call, also when the zone stays the same or when an unknown
        // id leaves it null.
        activeZone = zones.get(id);
        zoneListeners.forEach(listener -> listener.onActiveZoneChanged(activeZone));
    }

    /**
     * Without an active zone (or with a negative zone id) every channel is permitted. Otherwise the
     * zone's channels, temporary channels under them and emergency channels are.
     */
    public boolean channelIsZonePermitted(Channel channel) {
        Zone zone = activeZone;
        // A null channel counts as permitted.
        if (zone == null || zone.getId() < 0 || channel == null) {
            return true;
        }
        // Suppose the zone lists channel 5: channel 5 passes, and a temporary channel under 5
        // passes. A non-temporary channel under 5 does not pass unless it is an emergency channel.
        return zone.getChannels().contains(channel.getId())
                || (channel.isTemporary() && zone.getChannels().contains(channel.getParentId()))
                || EmergencyPlugin.isChannelEmergency(channel);
    }

    public void addListener(ZoneServiceListener listener) {
        if (!zoneListeners.contains(listener)) {
            zoneListeners.add(listener);
        }
    }

    public void removeListener(ZoneServiceListener listener) {
        zoneListeners.remove(listener);
    }

    private void loadZones() {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        // No current user or no zones config gives an empty map, which clears all zones.
        String json = currentUser != null ? currentUser.getConfig(CONFIG_ZONES) : null;
        Map<Integer, Zone> loaded = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(json)) {
            try {
                Type type = new TypeToken<List<ZoneEntry>>() {
                }.getType();
                // Malformed JSON throws here and is caught below, which leaves no zones at all.
                List<ZoneEntry> entries = gson.fromJson(json, type);
                for (ZoneEntry entry : entries) {
                    // A repeated id replaces the earlier zone but keeps that zone's first position
                    // in the map.
                    loaded.put(entry.id, new Zone(entry.id, entry.name,
                            entry.channels != null ? entry.channels : Collections.emptyList()));
                }
            } catch (RuntimeException e) {
                logger.error("bad zones config: {}", e.getMessage());
            }
        }
        // Built outside the lock and swapped in with one synchronized step, so getZones never sees
        // a half-filled map.
        synchronized (zones) {
            zones.clear();
            zones.putAll(loaded);
        }
        Zone active = activeZone;
        if (active != null) {
            // The active zone follows its new definition, or ends when it is gone.
            activeZone = loaded.get(active.getId());
            // onActiveZoneChanged fires only when the active zone vanished; a zone that is kept
            // but redefined is announced only through onZonesUpdated.
            if (activeZone == null) {
                zoneListeners.forEach(listener -> listener.onActiveZoneChanged(null));
            }
        }
        List<Zone> zoneList = new ArrayList<>(loaded.values());
        // Sent on every load, also when nothing changed.
        zoneListeners.forEach(listener -> listener.onZonesUpdated(zoneList));
    }

    // ------------------------------------------------------------------ user observer

    @Override
    public void onUserUpdated(User user) {
        // Reloads only when the current user's config changed, not for other users or other
        // fields.
        if (user != null && user.isCurrent() && user.isChanged(User.FIELD_CONFIG)) {
            loadZones();
        }
    }
}
