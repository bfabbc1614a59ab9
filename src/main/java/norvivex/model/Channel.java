/*
 * Holds one channel's fields in three kinds of storage: JavaFX properties that views can bind to,
 * plain fields and a config map. Only setListening, setMuted (unless silent) and the config
 * writers call fireChanged, which tells each ChannelChangeListener synchronously. Every other
 * setter changes its value without telling these listeners, so code that needs those changes must
 * observe the properties. The config map is guarded by its own monitor, and the listener list is
 * copy-on-write, so listeners may be added or removed during a notification. Identity is the id
 * alone.
 */
package norvivex.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import de.vontis.vontis.NorvivexProto;

import norvivex.Globals;
import norvivex.service.MessageType;

/**
 * A channel of the dispatcher server as the service last saw it. Name, parent, user count and the
 * local state (current, listening, muted, talking user) are JavaFX properties for the channel
 * tree; the channel kind and its extras come from the server's key/value configs.
 */
public class Channel {
    /** Field numbers passed to {@link ChannelChangeListener#onChannelChanged(Channel, int)}. */
    public static final int FIELD_STATE = 0;
    /**
     * FIELD_CONFIG comes from putConfig and putConfigListPrivate, FIELD_MUTED from setMuted when
     * it isn't silent, and FIELD_LISTENING from setListening.
     */
    public static final int FIELD_CONFIG = 1;
    public static final int FIELD_MUTED = 2;
    public static final int FIELD_LISTENING = 3;

    /**
     * equals and hashCode use only id, so changing it while the channel is in a hash set, or is a
     * map key, loses it there.
     */
    private int id;
    private final StringProperty name = new SimpleStringProperty();
    /**
     * Stays -1 until set. ChannelUserListView puts a channel at the root when its parent id isn't
     * a known channel or equals its own id.
     */
    private final IntegerProperty parentId = new SimpleIntegerProperty(-1);
    /**
     * In ChannelUserListView, an invalidation here triggers a rebuild of the channel tree.
     */
    private final IntegerProperty userCount = new SimpleIntegerProperty(0);
    private final BooleanProperty current = new SimpleBooleanProperty(false);
    private final BooleanProperty listening = new SimpleBooleanProperty(false);
    private final BooleanProperty muted = new SimpleBooleanProperty(false);
    private final BooleanProperty tempSelected = new SimpleBooleanProperty(false);
    private final StringProperty talkingUserName = new SimpleStringProperty();
    /**
     * Filled only by setConfigs, from the "crch_abbr" config; a putConfig of that key doesn't
     * change it.
     */
    private final StringProperty ccpAbbreviate = new SimpleStringProperty();
    private boolean temporary;
    private boolean removed;
    private boolean tempLinkIconShow;
    /**
     * All three permissions start true and change together in setPermissions.
     */
    private boolean canEnter = true;
    private boolean canListen = true;
    private boolean canSpeak = true;
    private long createTime;
    private String audioDeviceName;
    private int volumeLevel = 100;
    /**
     * Every access locks on the map itself, and fireChanged and the server message run only after
     * the lock is released.
     */
    private final Map<String, String> configs = new HashMap<>();
    private final List<ChannelChangeListener> listeners = new CopyOnWriteArrayList<>();

    public Channel() {
    }

    public Channel(int id, String name) {
        this.id = id;
        this.name.set(name);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public int getParentId() {
        return parentId.get();
    }

    public void setParentId(int parentId) {
        this.parentId.set(parentId);
    }

    public IntegerProperty parentIdProperty() {
        return parentId;
    }

    public int getUserCount() {
        return userCount.get();
    }

    public void setUserCount(int count) {
        userCount.set(count);
    }

    public IntegerProperty userCountProperty() {
        return userCount;
    }

    /** Whether the current user is in this channel. */
    public boolean isCurrent() {
        return current.get();
    }

    public void setCurrent(boolean value) {
        current.set(value);
    }

    public BooleanProperty currentProperty() {
        return current;
    }

    public boolean isListening() {
        return listening.get();
    }

    public void setListening(boolean value) {
        listening.set(value);
        // Fires even when the value hasn't changed, unlike the property, which notifies only on a
        // change.
        fireChanged(FIELD_LISTENING);
    }

    public BooleanProperty listeningProperty() {
        return listening;
    }

    public boolean isMuted() {
        return muted.get();
    }

    /**
     * Mutes or unmutes the channel locally.
     *
     * @param silent true to change the state without telling the channel change listeners
     */
    public void setMuted(boolean value, boolean silent) {
        // A silent call still updates mutedProperty, so bindings see the change; only the channel
        // change listeners are skipped.
        muted.set(value);
        if (!silent) {
            fireChanged(FIELD_MUTED);
        }
    }

    public BooleanProperty mutedProperty() {
        return muted;
    }

    public boolean isTempSelected() {
        return tempSelected.get();
    }

    public void setTempSelected(boolean value) {
        tempSelected.set(value);
    }

    public BooleanProperty tempSelectedProperty() {
        return tempSelected;
    }

    public boolean isTempLinkIconShow() {
        return tempLinkIconShow;
    }

    public void setTempLinkIconShow(boolean value) {
        tempLinkIconShow = value;
    }

    public String getTalkingUserName() {
        return talkingUserName.get();
    }

    public void setTalkingUserName(String value) {
        talkingUserName.set(value);
    }

    public StringProperty talkingUserNameProperty() {
        return talkingUserName;
    }

    /** Abbreviation of the cross-server connection the channel is linked through, or null. */
    public StringProperty CCP_abbreviateProperty() {
        return ccpAbbreviate;
    }

    public String getAbbreviateCrch() {
        return ccpAbbreviate.get();
    }

    public String getCrossServerConnectionName() {
        // The full name is stored under "crch", while the abbreviation property comes from
        // "crch_abbr".
        return getConfig("crch");
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public boolean canEnter() {
        return canEnter;
    }

    public boolean canListen() {
        return canListen;
    }

    public boolean canSpeak() {
        return canSpeak;
    }

    public void setPermissions(boolean enter, boolean listen, boolean speak) {
        canEnter = enter;
        canListen = listen;
        canSpeak = speak;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /** The output device chosen for this channel, or null for the default output. */
    public String getAudioDeviceName() {
        return audioDeviceName;
    }

    public void setAudioDeviceName(String audioDeviceName) {
        this.audioDeviceName = audioDeviceName;
    }

    /** Playback volume of this channel in percent. */
    public int getVolumeLevel() {
        return volumeLevel;
    }

    public void setVolumeLevel(int volumeLevel) {
        this.volumeLevel = volumeLevel;
    }

    // Channel kinds and extras, read from the server configs.

    public String getColor() {
        return getConfig("color");
    }

    public String getCreatorName() {
        return getConfig("creator_name");
    }

    public String getNameTemplate() {
        return getConfig("name_template");
    }

    public boolean isEmergency() {
        // These flags count only the exact string "1"; a missing key, "true" or "yes" all read as
        // false.
        return "1".equals(getConfig("emergency"));
    }

    public boolean isBroadcast() {
        return "1".equals(getConfig("broadcast"));
    }

    public boolean isFDX() {
        return "1".equals(getConfig("fdx"));
    }

    public boolean isPTV() {
        return "1".equals(getConfig("ptv"));
    }

    public boolean isPTVM() {
        return "1".equals(getConfig("ptvm"));
    }

    public boolean isVideo() {
        return "1".equals(getConfig("video"));
    }

    public boolean isVideoStream() {
        return "1".equals(getConfig("video_stream"));
    }

    public boolean hasVideoData() {
        // True if any of the four video flags is "1".
        return isVideo() || isVideoStream() || isPTV() || isPTVM();
    }

    public boolean isRouteITCSCall() {
        return "1".equals(getConfig("itcs_call"));
    }

    public boolean isUsersMarckerVisibleOnMap() {
        // The default is inverted: markers show unless the config is exactly "0", so a missing key
        // means visible.
        return !"0".equals(getConfig("show_on_map"));
    }

    public String getConfig(String key) {
        synchronized (configs) {
            return configs.get(key);
        }
    }

    public String getConfigOrDefault(String key, String defaultValue) {
        synchronized (configs) {
            return configs.getOrDefault(key, defaultValue);
        }
    }

    /** A copy of all configs. */
    public Map<String, String> getConfigs() {
        synchronized (configs) {
            // A snapshot; changing it doesn't touch the channel.
            return new HashMap<>(configs);
        }
    }

    /**
     * Sets one config here and on the server (which then sends the channel's new state to all);
     * a null value removes it.
     */
    public void putConfig(String key, String value) {
        synchronized (configs) {
            if (value == null) {
                configs.remove(key);
            } else {
                configs.put(key, value);
            }
        }
        // Listeners hear of the change before the message is queued, with the local map already
        // updated. A null value removes the key here but is sent to the server as an empty string.
        fireChanged(FIELD_CONFIG);
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.ChannelState,
                NorvivexProto.ChannelState.newBuilder()
                        .setChannelId(id)
                        .addConfig(NorvivexProto.KeyValue.newBuilder().setKey(key).setValue(value != null ? value : "")));
    }

    /**
     * Sets the given configs and removes the listed keys here only (the server is not told), telling
     * the listeners once.
     */
    public void putConfigListPrivate(Map<String, String> values, List<?> keysToRemove) {
        synchronized (configs) {
            configs.putAll(values);
            for (Object key : keysToRemove) {
                // Keys are matched through String.valueOf, so non-string keys work. Removal comes
                // after putAll, so a key that is both given and listed ends up removed.
                configs.remove(String.valueOf(key));
            }
        }
        fireChanged(FIELD_CONFIG);
    }

    /** Replaces all configs with the server's; the listeners are told by the caller. */
    public void setConfigs(Map<String, String> newConfigs) {
        synchronized (configs) {
            configs.clear();
            configs.putAll(newConfigs);
        }
        // Set outside the lock; an absent "crch_abbr" sets the property to null. No channel change
        // listener is called here.
        ccpAbbreviate.set(newConfigs.get("crch_abbr"));
    }

    public void addChannelChangeListener(ChannelChangeListener listener) {
        // A listener already present by equals is ignored, so adding the same listener twice still
        // gives one call per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChannelChangeListener(ChannelChangeListener listener) {
        listeners.remove(listener);
    }

    public void fireChanged(int field) {
        // Listeners run in registration order, on the thread that made the change.
        for (ChannelChangeListener listener : listeners) {
            listener.onChannelChanged(this, field);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so two instances with the same id are equal whatever their
        // other state.
        return o instanceof Channel other && other.id == id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }

    @Override
    public String toString() {
        // Returns the name, which is null for a channel made by the no-argument constructor until
        // setName is called.
        return getName();
    }
}
