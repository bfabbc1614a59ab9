/*
 * Mutable model of one server user: identity, channel placement, presence, location, call
 * permissions and a config map. Updates are applied through the setters. Then setChanged records a
 * bitmask of the touched fields, and notifyChanged passes the user to every listener, first
 * bumping a JavaFX counter when the profile bit is set. putConfig is the one mutator that also
 * sends a UserState message through the global connection manager. Equality and hashing use the id
 * alone.
 */
package norvivex.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import de.vontis.vontis.NorvivexProto;

import norvivex.Globals;
import norvivex.service.MessageType;

import norvivex.plugins_common.local_map.position.GpsPosition;

/**
 * A user of the dispatcher server as the service last saw it. The service fills it from the
 * server's user state messages, marks which fields changed with {@link #isChanged(int)} and then
 * tells the listeners.
 */
public class User {
    /** Field numbers for {@link #isChanged(int)}. */
    public static final int FIELD_PROFILE = 0;
    public static final int FIELD_CHANNEL = 1;
    public static final int FIELD_ONLINE = 2;
    public static final int FIELD_CONFIG = 3;
    /**
     * These values are bit positions shifted into an int mask, so they must stay below 32;
     * FIELD_POSITION 4 becomes mask 16.
     */
    public static final int FIELD_POSITION = 4;

    public enum UserType {
        USER, SIP, BRIDGE, ANALOG, TETRA, T_POC
    }

    private int id;
    private String name;
    private String alias;
    private int session;
    private Channel channel;
    /**
     * -1 means no channel id is known; lastChannelId and lastStaticChannelId start at the same
     * value.
     */
    private int internalChannelId = -1;
    private int lastChannelId = -1;
    private int lastStaticChannelId = -1;
    private boolean online;
    /**
     * A new user starts visible, of type USER, offline and with both call kinds allowed.
     */
    private boolean visible = true;
    private boolean current;
    private boolean shareLocation;
    private GpsPosition gpsPosition;
    private UserType userType = UserType.USER;
    private boolean allowIndividualCall = true;
    private boolean allowDirectCall = true;
    /**
     * Guarded by synchronizing on the map itself, and every method below that touches it takes
     * that lock.
     */
    private final Map<String, String> configs = new HashMap<>();

    private int changedFields;
    private final List<OnUserChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts at 0, and notifyChanged adds one for each update that carries the profile bit.
     */
    private final IntegerProperty profileChange = new SimpleIntegerProperty(0);

    /** Extra state text shown beside the user (for example the number a gate is dialling). */
    public final StringProperty advStateProperty = new SimpleStringProperty();

    public User() {
    }

    public User(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Returns the alias alone, exactly as getAlias does; the name is not consulted.
     */
    public String getNameAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /** The id of the channel the server puts the user in, also while that channel is not known here. */
    public int getInternalChannelId() {
        return internalChannelId;
    }

    public void setInternalChannelId(int internalChannelId) {
        this.internalChannelId = internalChannelId;
    }

    public int getLastChannelId() {
        return lastChannelId;
    }

    public void setLastChannelId(int lastChannelId) {
        this.lastChannelId = lastChannelId;
    }

    public int getLastStaticChannelId() {
        return lastStaticChannelId;
    }

    public void setLastStaticChannelId(int lastStaticChannelId) {
        this.lastStaticChannelId = lastStaticChannelId;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Whether this is the user logged in on this console. */
    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public boolean isShareLocation() {
        return shareLocation;
    }

    public void setShareLocation(boolean shareLocation) {
        this.shareLocation = shareLocation;
    }

    public GpsPosition getGpsPosition() {
        return gpsPosition;
    }

    public void setGpsPosition(GpsPosition gpsPosition) {
        this.gpsPosition = gpsPosition;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public boolean isAllowIndividualCall() {
        return allowIndividualCall;
    }

    public void setAllowIndividualCall(boolean allowIndividualCall) {
        this.allowIndividualCall = allowIndividualCall;
    }

    public boolean isAllowDirectCall() {
        return allowDirectCall;
    }

    public void setAllowDirectCall(boolean allowDirectCall) {
        this.allowDirectCall = allowDirectCall;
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
            // The copy is made under the lock, so callers can iterate over it while other threads
            // change the configs.
            return new HashMap<>(configs);
        }
    }

    /** Sets one config here and on the server; a null value removes it. */
    public void putConfig(String key, String value) {
        synchronized (configs) {
            // A null value removes the key here, but the message below still sends that key, with
            // an empty value.
            if (value == null) {
                configs.remove(key);
            } else {
                configs.put(key, value);
            }
        }
        // Sent after the lock is released, on every call even when the value did not change; the
        // message carries this user's id and session and the single key-value pair.
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.UserState,
                NorvivexProto.UserState.newBuilder()
                        .setUserId(id)
                        .setSession(session)
                        .addConfig(NorvivexProto.KeyValue.newBuilder().setKey(key).setValue(value != null ? value : "")));
    }

    /** Replaces all configs with the given ones. */
    public void setConfigs(Map<String, String> newConfigs) {
        synchronized (configs) {
            // The clear and the refill happen under one lock, so a reader never sees a
            // half-replaced map; a null newConfigs throws only after the clear has already emptied
            // it.
            configs.clear();
            configs.putAll(newConfigs);
        }
    }

    /** Whether the field (see the FIELD_ constants) changed in the last update. */
    public boolean isChanged(int field) {
        // Example: after setChanged(FIELD_ONLINE, FIELD_POSITION) the mask is 4 + 16 = 20, so
        // isChanged(2) and isChanged(4) are true and isChanged(0) is false.
        return (changedFields & (1 << field)) != 0;
    }

    /** Records which fields changed in this update; the bits of earlier updates are dropped. */
    public void setChanged(int... fields) {
        // A call with no fields leaves mask 0, so no field reads as changed; a field repeated in
        // the call sets the same bit once.
        int bits = 0;
        for (int field : fields) {
            bits |= 1 << field;
        }
        changedFields = bits;
    }

    public void addOnUserChangeListener(OnUserChangeListener listener) {
        // Registering the same listener twice keeps one entry, so it is told once per
        // notification.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnUserChangeListener(OnUserChangeListener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners about the last update and bumps the profile-change counter if the profile changed. */
    public void notifyChanged() {
        // The counter is bumped before the listeners run, so a listener that reads it already sees
        // the new value.
        if (isChanged(FIELD_PROFILE)) {
            profileChange.set(profileChange.get() + 1);
        }
        // Listeners run on the caller's thread over a snapshot of the copy-on-write list.
        for (OnUserChangeListener listener : listeners) {
            listener.onUserChanged(this);
        }
    }

    /** Counter that grows each time the profile (name, alias, configs) changes. */
    public IntegerProperty profileChangeProperty() {
        return profileChange;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so two objects for the same user with different names or
        // sessions are equal.
        return o instanceof User other && other.id == id;
    }

    @Override
    public int hashCode() {
        // Matches equals, so users with the same id land in the same hash bucket.
        return Integer.hashCode(id);
    }

    @Override
    public String toString() {
        // Prints as name(id); for example, a null name with id 7 gives null(7).
        return name + "(" + id + ")";
    }
}
