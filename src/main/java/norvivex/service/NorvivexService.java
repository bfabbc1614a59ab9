/*
 * Holds the session with the dispatcher server and the managers of its state. connectToServer sets
 * state 1 under the lock, creates a new protocol host and opens the link on a daemon thread. open
 * then moves to state 2 and sends Authenticate, and the host's handling of ServerSync moves to
 * state 3. disconnect moves to state 4 and hands over to the host, whose end clears the managers
 * and sets state 0. Every connect replaces the host, and the managers are inner classes that share
 * serviceState, the plugin manager and the link.
 */
package norvivex.service;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import com.google.gson.Gson;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import de.vontis.vontis.NorvivexProto;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.GeneratedConfig;
import norvivex.Globals;
import norvivex.audio.AudioListener;
import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.common.ticker.Ticker;
import norvivex.model.Channel;
import norvivex.model.Ptt;
import norvivex.model.User;
import norvivex.plugins_common.local_map.position.GpsPosition;
import norvivex.modules.audio.AudioEngine;
import norvivex.modules.audio.DummyAudioEngine;
import norvivex.modules.audio.JavaAudioEngine;
import norvivex.modules.multimedia.data.AudioSettings;
import norvivex.notifications.NotificationManager;
import norvivex.plugins.PluginManager;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.notificationpane.NotificationPanePlugin;
import norvivex.plugins.select_to_ptt.SelectToPttPlugin;
import norvivex.server_notifications.ServerNotificationManager;

/**
 * The console's session with the dispatcher server: the link (TLS, protobuf frames), the login,
 * the connection state, and the managers of what the server tells (users, floor, server configs,
 * notifications). Plugins are enabled when the session is up and disabled when it ends.
 * <p>
 * Connection states: 0 disconnected, 1 connecting, 2 logging in (the server sends its channels and
 * users), 3 connected, 4 disconnecting. Observers are told on the JavaFX thread.
 */
public class NorvivexService implements ProtocolProvider {
    private static final Logger logger = LoggerFactory.getLogger(NorvivexService.class.getName());

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_LOGGING_IN = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_DISCONNECTING = 4;

    /** Error codes given to {@link ConnectionObserver#onError} besides the server's reject codes. */
    public static final int ERROR_NO_CERTIFICATE = 7;
    public static final int ERROR_MESSAGE = 8;

    private static final long PING_PERIOD_MS = 5_000;
    private static final String LICENSE_INVALID = "The server licence is not valid.";

    /** Anything the service tells; the host picks the calls each observer kind gets. */
    public interface ServiceObserver {
    }

    public interface ConnectionObserver extends ServiceObserver {
        void onConnectionStateChanged(int state);

        void onError(int errorCode, String errorData);
    }

    /** Told about the users the server reports. Bulk calls fall back to the single ones. */
    public interface UserObserver extends ServiceObserver {
        default void onUserAdded(User user) {
        }

        default void onUsersAdded(Collection<User> users) {
            users.forEach(this::onUserAdded);
        }

        /** All users known at login, in one call. */
        default void onUsersIngested(Collection<User> users) {
            onUsersAdded(users);
        }

        default void onUserUpdated(User user) {
        }

        default void onUserRemoved(User user) {
        }

        default void removeAllUsers() {
        }
    }

    /**
     * Copy-on-write lists let the JavaFX thread iterate while observers, handlers and listeners
     * are added from other threads.
     */
    private final List<ServiceObserver> observers = new CopyOnWriteArrayList<>();
    private final List<ProtocolHandler> protocolHandlers = new CopyOnWriteArrayList<>();
    private final List<AudioListener> audioListeners = new CopyOnWriteArrayList<>();
    /**
     * One connection object is reused for every session; only its socket changes.
     */
    private final NorvivexConnection connection = new NorvivexConnection();
    private final UserManager userManager = new UserManager();
    private final PttManager pttManager = new PttManager();
    private final ConnectionManager connectionManager = new ConnectionManager();
    private final ServerManager serverManager = new ServerManager();
    private final PluginManager pluginManager = new PluginManager();
    private final ServerNotificationManager serverNotificationManager = new ServerNotificationManager();
    private final NotificationManager notificationManager = new NotificationManager();

    /**
     * The host of the latest connect; an older host compares itself with this to learn that it was
     * replaced.
     */
    private volatile NorvivexProtocolHost host;
    /**
     * Written under the lock in connectToServer, open and disconnect, and by the host through
     * setServiceState.
     */
    private volatile int serviceState = STATE_DISCONNECTED;
    /**
     * 0 means no error since the last connect; the host keeps a non-zero value rather than
     * overwriting it with a later socket error.
     */
    private volatile int lastErrorType = 0;
    private volatile String lastErrorReason;
    /**
     * Starts true; once it is false, connectToServer refuses until setLicenseValid(true) is
     * called.
     */
    private volatile boolean licenseValid = true;
    private volatile AudioEngine audioEngine;
    private Future<?> pingTicker;

    private volatile String serverHost;
    private volatile int serverPort;
    private volatile String userName;
    private volatile String password;

    // ------------------------------------------------------------------ connection

    /**
     * Opens the link to host:port and logs in as username. Returns at once; the outcome arrives as
     * state changes (3 on success) or as onError with the server's reject code. Does nothing
     * unless disconnected.
     */
    public void connectToServer(String host, int port, String username, String password) {
        synchronized (this) {
            // The check and the move to state 1 happen together under the lock, so two concurrent
            // calls start only one session.
            if (serviceState != STATE_DISCONNECTED) {
                return;
            }
            // Refusing here changes only the last error; no observer is told and the state stays
            // at 0.
            if (!licenseValid) {
                // An invalid licence blocks every connect until the login screen sets it again.
                lastErrorType = ERROR_MESSAGE;
                lastErrorReason = LICENSE_INVALID;
                return;
            }
            serviceState = STATE_CONNECTING;
        }
        this.serverHost = host;
        this.serverPort = port;
        this.userName = username;
        this.password = password;
        // The previous session's error is cleared, so the host's check for 0 applies to this
        // session.
        lastErrorType = 0;
        lastErrorReason = null;

        NorvivexProtocolHost newHost = new NorvivexProtocolHost(this);
        // Set before the opener thread starts, so open can tell whether a disconnect or a newer
        // connect came in meanwhile.
        this.host = newHost;
        newHost.stateChanged(STATE_CONNECTING);

        // Handlers are cleared before onBeforeConnected, which receives this provider, so only
        // handlers added for the new session get frames.
        protocolHandlers.clear();
        pluginManager.onBeforeConnected(this);

        // The blocking TLS open runs on a daemon thread, so the caller, possibly the JavaFX
        // thread, returns at once.
        Thread opener = new Thread(() -> open(newHost, host, port, username, password), "NorvivexConnect");
        opener.setDaemon(true);
        opener.start();
    }

    private void open(NorvivexProtocolHost linkHost, String host, int port, String username, String password) {
        try {
            connection.open(host, port, linkHost);
        } catch (NorvivexConnection.TrustRefusedException refused) {
            logger.warn("TLS trust refused for {}:{}: {}", host, port, refused.getMessage());
            linkHost.loginFailed(ERROR_NO_CERTIFICATE, refused.getMessage());
            return;
        } catch (Exception failure) {
            logger.warn("Cannot connect to {}:{}: {}", host, port, failure.toString());
            linkHost.loginFailed(ERROR_MESSAGE, failure.getMessage() != null ? failure.getMessage() : failure.toString());
            return;
        }
        synchronized (this) {
            // Example: a disconnect during the handshake sets state 4, so the new link is closed
            // here; its reader then reports the close and the host ends.
            if (this.host != linkHost || serviceState != STATE_CONNECTING) {
                // Disconnected while the link was opening.
                connection.close();
                return;
            }
            // State 2 comes only after the link is open; the host's ServerSync handling later sets
            // state 3.
            serviceState = STATE_LOGGING_IN;
        }
        linkHost.stateChanged(STATE_LOGGING_IN);
        // Sent after state 2 is announced; users the server sends before the sync are stored
        // without per-user observer calls.
        connectionManager.sendMessage(MessageType.Authenticate, NorvivexProto.Authenticate.newBuilder()
                .setUsername(username)
                .setPassword(password)
                .setClientVersion(GeneratedConfig.VERSION));
    }

    /** Closes the session. The state goes 4 (while plugins wind down) then 0. */
    public void disconnect() {
        // Read before the lock; a null host means nothing has ever been connected.
        NorvivexProtocolHost current = host;
        synchronized (this) {
            // Repeated calls during state 4 return here, so the plugins wind down only once.
            if (serviceState == STATE_DISCONNECTED || serviceState == STATE_DISCONNECTING || current == null) {
                return;
            }
            serviceState = STATE_DISCONNECTING;
        }
        current.disconnecting();
    }

    /**
     * Reconnects when the server in the connection settings is no longer the one of this session;
     * otherwise restarts the server session of the REST/event side.
     */
    public void reConnectIfServerChanged() {
        if (userName == null) {
            // Never logged in: there is no session to renew.
            return;
        }
        String configuredHost = ConnectionUtil.getHost();
        int configuredPort = ConnectionUtil.getPort();
        // The host name compares case-insensitively: "Alpha" on port 443 and "alpha" on port 443
        // count as the same server.
        boolean changed = serverHost != null
                && (!serverHost.equalsIgnoreCase(configuredHost) || serverPort != configuredPort);
        // A dead link also forces a full reconnect, even when the server is unchanged.
        if (changed || !connection.isConnectionAlive()) {
            logger.warn("Reconnecting to {}:{}", configuredHost, configuredPort);
            String user = userName;
            String pass = password;
            NorvivexProtocolHost current = host;
            if (current != null && serviceState != STATE_DISCONNECTED) {
                // connectToServer does nothing unless the state is 0, so the new connect is
                // chained to run after the ended session reaches 0.
                current.afterDisconnect(() -> connectToServer(configuredHost, configuredPort, user, pass));
                disconnect();
            } else {
                connectToServer(configuredHost, configuredPort, user, pass);
            }
        } else {
            // Same server and a live link: the link is left open and only the connection service's
            // connect is called.
            ConnectionPlugin.getConnectionService().connect();
        }
    }

    public boolean isConnected() {
        // Only state 3 counts; during login (2) and disconnect (4) this returns false.
        return serviceState == STATE_CONNECTED;
    }

    public int getServiceState() {
        return serviceState;
    }

    /**
     * Package-private: the host moves the state to 3 and 0 this way, while connectToServer, open
     * and disconnect set it directly.
     */
    void setServiceState(int state) {
        serviceState = state;
    }

    /** The code of the last login or session error (0 when none since the last connect). */
    public int getLastErrorType() {
        return lastErrorType;
    }

    public String getLastErrorReason() {
        return lastErrorReason;
    }

    void setLastError(int type, String reason) {
        lastErrorType = type;
        lastErrorReason = reason;
    }

    /**
     * Set before each login; the server's licence notification clears it, which ends the session
     * with an error.
     */
    public void setLicenseValid(boolean valid) {
        licenseValid = valid;
        NorvivexProtocolHost current = host;
        // Setting false while a session runs reports the error and then disconnects; setting true
        // only stores the flag.
        if (!valid && current != null && serviceState != STATE_DISCONNECTED) {
            current.sessionError(ERROR_MESSAGE, LICENSE_INVALID);
            disconnect();
        }
    }

    public NorvivexConnection getConnection() {
        return connection;
    }

    public NorvivexProtocolHost getHost() {
        return host;
    }

    String getServerHost() {
        return serverHost;
    }

    int getServerPort() {
        return serverPort;
    }

    void startPing() {
        // Any previous ticker is stopped first, so a repeated sync does not start a second one.
        Ticker.stop(pingTicker);
        pingTicker = Ticker.startDaemon(() -> {
            // Checked before each ping: with ticks 5,000 ms apart and the 30,000 ms window, about
            // six ticks pass without any frame before the link is closed here.
            if (!connection.isConnectionAlive()) {
                logger.warn("No frame from the server for {} ms - closing the link", NorvivexConnection.ALIVE_TIMEOUT_MS);
                connection.close();
                return;
            }
            // Each ping carries its send time in milliseconds.
            connectionManager.sendMessage(MessageType.Ping,
                    NorvivexProto.Ping.newBuilder().setTimestamp(System.currentTimeMillis()));
        }, PING_PERIOD_MS, PING_PERIOD_MS);
    }

    /**
     * Called by the host once the link has closed.
     */
    void stopPing() {
        Ticker.stop(pingTicker);
        pingTicker = null;
    }

    // ------------------------------------------------------------------ observers and handlers

    public void registerObserver(ServiceObserver observer) {
        // Duplicate registrations are ignored, so an observer is told once per event.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterObserver(ServiceObserver observer) {
        observers.remove(observer);
    }

    List<ServiceObserver> getObservers() {
        return observers;
    }

    @Override
    public void addProtocolHandler(ProtocolHandler handler) {
        // The same duplicate rule as for observers; the list is emptied on every connect.
        if (!protocolHandlers.contains(handler)) {
            protocolHandlers.add(handler);
        }
    }

    List<ProtocolHandler> getProtocolHandlers() {
        return protocolHandlers;
    }

    public void addAudioListener(AudioListener listener) {
        // Unlike observers, a listener added twice is called twice.
        audioListeners.add(listener);
    }

    public void removeAudioListener(AudioListener listener) {
        audioListeners.remove(listener);
    }

    List<AudioListener> getAudioListeners() {
        return audioListeners;
    }

    // ------------------------------------------------------------------ managers

    public UserManager getUserManager() {
        return userManager;
    }

    public PttManager getPttManager() {
        return pttManager;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServerNotificationManager getServerNotificationManager() {
        return serverNotificationManager;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /** The tray notifications are shown by the notification pane plugin. */
    public NotificationPanePlugin getTrayNotifications() {
        return pluginManager.getPlugin(NotificationPanePlugin.class);
    }

    /**
     * The audio engine, created and started on first use. Without a working sound system (no Opus
     * library) a silent engine is used.
     */
    public AudioEngine getAudioEngine() {
        // Double-checked creation: the volatile field is read once without the lock and again
        // under it, and it is written only after the engine is set up and started.
        AudioEngine engine = audioEngine;
        if (engine == null) {
            synchronized (this) {
                engine = audioEngine;
                if (engine == null) {
                    try {
                        engine = new JavaAudioEngine();
                    } catch (Throwable failure) {
                        // Throwable is caught, so linkage errors from a missing native library
                        // also fall back to the silent engine.
                        logger.error("Audio engine unavailable, using a silent one", failure);
                        engine = new DummyAudioEngine();
                    }
                    // Every encoded frame from the engine goes to sendVoice, which drops it unless
                    // the state is 3.
                    engine.setAudioConsumer((frame, target, onlyStream) -> connectionManager.sendVoice(frame, target));
                    if (Globals.AUDIO_VIDEO_SETTING != null) {
                        // The saved devices and volumes; a copy, as the engine swaps devices in place.
                        Gson gson = new Gson();
                        engine.setAudioDevices(gson.fromJson(gson.toJson(Globals.AUDIO_VIDEO_SETTING), AudioSettings.class));
                    }
                    engine.start();
                    // Assigned last, so other threads never see an engine that has not started
                    // yet.
                    audioEngine = engine;
                }
            }
        }
        return engine;
    }

    /** The current user's channel, or null. */
    Channel getCurrentChannel() {
        User current = userManager.getCurrentUser();
        return current != null ? current.getChannel() : null;
    }

    // ------------------------------------------------------------------ nested managers

    /**
     * The users the server reported in this session. Updated on the JavaFX thread by the protocol
     * host.
     */
    public class UserManager {
        /**
         * Keyed by user id; it is concurrent because voice lookups on the reader thread run beside
         * the updates on the JavaFX thread.
         */
        private final Map<Integer, User> users = new ConcurrentHashMap<>();
        private volatile User currentUser;
        /**
         * The link session from ServerSync, stamped on every voice packet sent.
         */
        private volatile int currentSession;

        public User getCurrentUser() {
            return currentUser;
        }

        public User getUser(int id) {
            return users.get(id);
        }

        public User getUserByName(String name) {
            if (name == null) {
                return null;
            }
            for (User user : users.values()) {
                // The match ignores case, so with two names that differ only in case, whichever
                // the map yields first wins.
                if (name.equalsIgnoreCase(user.getName())) {
                    return user;
                }
            }
            return null;
        }

        public Collection<User> getUsers() {
            // Returns a copy, so callers may iterate while the map changes.
            return new ArrayList<>(users.values());
        }

        public Collection<User> getVisibleUsers() {
            List<User> visible = new ArrayList<>();
            for (User user : users.values()) {
                if (user.isVisible()) {
                    visible.add(user);
                }
            }
            return visible;
        }

        /** True while the server is still sending the users of a new session. */
        public boolean isLoadUsersInProgress() {
            // Derived from the service state rather than kept separately, so it ends as soon as
            // the state leaves 2.
            return serviceState == STATE_LOGGING_IN;
        }

        /** The id of the current user's channel, or -1. */
        public int getCurrentChannelId() {
            Channel channel = getCurrentChannel();
            // Gives -1 both when there is no current user and when that user has no channel.
            return channel != null ? channel.getId() : -1;
        }

        int getCurrentSession() {
            return currentSession;
        }

        public void registerUserObserver(UserObserver observer) {
            registerObserver(observer);
        }

        public void unregisterUserObserver(UserObserver observer) {
            unregisterObserver(observer);
        }

        /**
         * Applies a user state from the server. Returns the user, marked with the fields that
         * changed; isNew tells whether the user was unknown.
         */
        User apply(NorvivexProto.UserState state, boolean[] isNew) {
            User user = users.get(state.getUserId());
            isNew[0] = user == null;
            if (user == null) {
                // A new user starts with the server's name, so the name comparison below finds no
                // profile change for it.
                user = new User(state.getUserId(), state.getName());
                users.put(user.getId(), user);
            }
            Map<String, String> configs = new HashMap<>();
            for (NorvivexProto.KeyValue keyValue : state.getConfigList()) {
                configs.put(keyValue.getKey(), keyValue.getValue());
            }
            List<Integer> changed = new ArrayList<>();
            // A null alias and an empty one compare equal through Objects.toString, so an empty
            // alias from the server counts as no change; it is stored as null below.
            boolean profile = !state.getName().equals(user.getName())
                    || !state.getAlias().equals(Objects.toString(user.getAlias(), ""));
            boolean config = !configs.equals(user.getConfigs());
            // A config change also marks the profile, so profile listeners see config edits too.
            if (profile || config) {
                changed.add(User.FIELD_PROFILE);
            }
            if (config) {
                changed.add(User.FIELD_CONFIG);
            }
            if (state.getOnline() != user.isOnline()) {
                changed.add(User.FIELD_ONLINE);
            }
            user.setName(state.getName());
            user.setAlias(state.getAlias().isEmpty() ? null : state.getAlias());
            user.setConfigs(configs);
            user.setOnline(state.getOnline());
            user.setSession(state.getSession());
            // The user is visible unless the "visible" config is exactly "0"; a missing key means
            // visible.
            user.setVisible(!"0".equals(configs.get("visible")));
            // The position a field user shares: configs share_location ("1") and gps ("latitude,longitude").
            user.setShareLocation("1".equals(configs.get("share_location")));
            user.setGpsPosition(GpsPosition.parse(configs.get("gps")));
            user.setUserType(parseType(state.getUserType()));

            // Offline users, and online users without a channel id, get -1.
            int newChannelId = state.getOnline() && state.hasChannelId() ? state.getChannelId() : -1;
            if (newChannelId != user.getInternalChannelId()) {
                changed.add(User.FIELD_CHANNEL);
                // Worked example: a user moving from static channel 4 (3 users) to channel 7 gets
                // channel 4 as both last and last static channel; channel 4 drops to 2 users and
                // channel 7 gains one.
                Channel old = user.getChannel();
                if (old != null) {
                    user.setLastChannelId(old.getId());
                    if (!old.isTemporary()) {
                        user.setLastStaticChannelId(old.getId());
                    }
                    // Clamped so that the count never goes below 0.
                    old.setUserCount(Math.max(0, old.getUserCount() - 1));
                }
                user.setInternalChannelId(newChannelId);
                // If channel 7 is not known yet, the user keeps internal id 7 with a null channel
                // until channelAppeared(7) attaches it.
                Channel channel = newChannelId >= 0 ? findChannel(newChannelId) : null;
                user.setChannel(channel);
                if (channel != null) {
                    channel.setUserCount(channel.getUserCount() + 1);
                }
                // Only the current user's moves shift the current-channel mark.
                if (user.isCurrent()) {
                    if (old != null) {
                        old.setCurrent(false);
                    }
                    if (channel != null) {
                        channel.setCurrent(true);
                    }
                }
            }
            int[] fields = new int[changed.size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = changed.get(i);
            }
            // Replaces the previous flags, so an update with no difference leaves an empty array.
            user.setChanged(fields);
            return user;
        }

        /** The online user with that link session, or null. */
        User getUserBySession(int session) {
            // Only online users match, so an offline user's old session number is ignored.
            for (User user : users.values()) {
                if (user.isOnline() && user.getSession() == session) {
                    return user;
                }
            }
            return null;
        }

        /** Gives the users waiting in a channel that was not known yet its channel object. */
        void channelAppeared(int channelId) {
            Channel channel = null;
            for (User user : users.values()) {
                // Matches users whose channel object is missing but whose internal id names this
                // channel.
                if (user.getChannel() == null && user.getInternalChannelId() == channelId) {
                    if (channel == null) {
                        channel = findChannel(channelId);
                        // findChannel runs at most once per call, and only when a waiting user
                        // exists; if the channel is still unknown, nothing changes.
                        if (channel == null) {
                            return;
                        }
                    }
                    user.setChannel(channel);
                    channel.setUserCount(channel.getUserCount() + 1);
                    if (user.isCurrent()) {
                        channel.setCurrent(true);
                    }
                }
            }
        }

        private Channel findChannel(int channelId) {
            ChannelPlugin channelPlugin = pluginManager.getPlugin(ChannelPlugin.class);
            // Channels come from the channel plugin; without that plugin every lookup gives null.
            return channelPlugin != null ? channelPlugin.getChannel(channelId) : null;
        }

        private User.UserType parseType(String type) {
            for (User.UserType candidate : User.UserType.values()) {
                if (candidate.name().equalsIgnoreCase(type)) {
                    return candidate;
                }
            }
            // An unknown or empty type falls back to USER.
            return User.UserType.USER;
        }

        /** Marks the logged-in user once the server confirmed the login. */
        User setCurrent(int userId, int session) {
            currentSession = session;
            User user = users.get(userId);
            // If the user's state has not arrived yet, currentUser stays null, but the session is
            // still kept for voice packets.
            if (user != null) {
                user.setCurrent(true);
                if (user.getChannel() != null) {
                    user.getChannel().setCurrent(true);
                }
            }
            currentUser = user;
            return user;
        }

        /** Forgets all users (the session ended). */
        void clear() {
            // Channels keep no user count or current mark once their users are forgotten.
            for (User user : users.values()) {
                if (user.getChannel() != null) {
                    user.getChannel().setCurrent(false);
                    user.getChannel().setUserCount(0);
                }
            }
            users.clear();
            currentUser = null;
            currentSession = 0;
        }
    }

    /**
     * The floor (push-to-talk) of the current user. A request goes to the server; the server's
     * floor state starts or stops the transmission.
     */
    public class PttManager {
        private final Ptt ptt = new Ptt();
        private volatile File filePttSource;
        private volatile byte[] filePttBytes;
        /**
         * True from the start of a granted floor's transmission until it stops; it keeps
         * applyFloor from starting or stopping twice.
         */
        private volatile boolean transmitting;

        public Ptt getPtt() {
            return ptt;
        }

        /**
         * Whether the current user may ask for the floor now: connected, in a channel where speaking
         * is allowed, and (in a select-to-PTT channel) within the time after selecting it.
         */
        public boolean canRequestOrTogglePtt() {
            Channel channel = getCurrentChannel();
            SelectToPttPlugin selectToPtt = pluginManager.getPlugin(SelectToPttPlugin.class);
            // The select-to-PTT window is checked only when that plugin is present and enabled.
            return serviceState == STATE_CONNECTED && channel != null && channel.canSpeak()
                    && (selectToPtt == null || !selectToPtt.isEnabled() || selectToPtt.canStartPtt());
        }

        /**
         * Asks for (on) or gives back (off) the floor. force sends the request even when
         * {@link #canRequestOrTogglePtt()} says no (used to drop a floor before an emergency).
         */
        public void requestOrTogglePtt(boolean on, boolean force) {
            sendRequest(on, false, force);
        }

        /** Like requestOrTogglePtt, marked as emergency so the server gives it precedence. */
        public void emergencyPttRequest(boolean on, boolean force) {
            sendRequest(on, true, force);
        }

        private void sendRequest(boolean on, boolean emergency, boolean force) {
            // The check guards only requests for the floor; giving the floor back is always sent.
            if (on && !force && !canRequestOrTogglePtt()) {
                logger.warn("PTT request refused: not allowed to speak in the current channel now");
                return;
            }
            // Example: releasing while transmitting sets granted to false, so applyFloor stops the
            // recording before the server answers.
            if (!on) {
                // The floor is given up at once locally; the server confirms with its state.
                ptt.update(false, false);
                applyFloor();
            } else if (!ptt.isGranted()) {
                ptt.update(false, true);
                notifyPtt();
            }
            connectionManager.sendMessage(MessageType.PttRequest,
                    NorvivexProto.PttRequest.newBuilder().setOn(on).setEmergency(emergency));
        }

        /**
         * The next granted floor transmits this file (not the microphone) until the transmission
         * ends; null returns to the microphone.
         */
        public void setFilePttSource(File file) {
            filePttSource = file;
            // Dropping the bytes makes the file itself the source; when bytes are given,
            // applyFloor prefers them.
            filePttBytes = null;
        }

        /** Like setFilePttSource(File), with the file's bytes already loaded. */
        public void setFilePttSource(File file, byte[] bytes) {
            filePttSource = file;
            filePttBytes = bytes;
        }

        /** Applies the server's floor state. */
        void onPttState(NorvivexProto.PttState state) {
            // Both flags come from the server and replace the local ones, including a request set
            // by sendRequest.
            ptt.update(state.getGranted(), state.getRequested());
            applyFloor();
        }

        /**
         * Starts or stops the transmission to match the floor, then tells the floor listeners.
         */
        void applyFloor() {
            AudioEngine engine = getAudioEngine();
            if (ptt.isGranted() && !transmitting) {
                transmitting = true;
                // Loaded bytes win over the file; with neither set, no file mode is switched on.
                if (filePttBytes != null) {
                    engine.switchToFileOnlyMode(filePttBytes);
                } else if (filePttSource != null) {
                    engine.switchToFileOnlyMode(filePttSource);
                }
                Channel channel = getCurrentChannel();
                // Channel id 0 is used when the user has no channel.
                engine.startRecordingManaged(true, channel != null ? channel.getId() : 0);
            } else if (!ptt.isGranted() && transmitting) {
                stopTransmitting(engine);
            }
            // Listeners are told on every call, even when the transmission state did not change.
            notifyPtt();
        }

        /** Ends the transmission; a file source served this one transmission only. */
        private void stopTransmitting(AudioEngine engine) {
            transmitting = false;
            filePttSource = null;
            filePttBytes = null;
            engine.startRecordingManaged(false, 0);
        }

        /** Tells the floor listeners, on the JavaFX thread. */
        private void notifyPtt() {
            // Runs at once on the JavaFX thread and is queued from any other thread, so listeners
            // always run there.
            if (Platform.isFxApplicationThread()) {
                ptt.notifyChanged();
            } else {
                Platform.runLater(ptt::notifyChanged);
            }
        }

        void reset() {
            // Used when the session ends: clears both flags and stops a running transmission
            // without waiting for the server.
            ptt.update(false, false);
            if (transmitting) {
                stopTransmitting(getAudioEngine());
            }
            notifyPtt();
        }
    }

    /** Sends messages on the dispatcher link. */
    public class ConnectionManager {
        private final ReadOnlyBooleanWrapper udpUsed = new ReadOnlyBooleanWrapper(false);

        /**
         * Built here at send time; when no link is open, connection.send only logs and drops it.
         */
        public void sendMessage(MessageType type, MessageLite.Builder message) {
            connection.send(type, message.build().toByteArray());
        }

        /** Voice travels inside the TLS link; no UDP path is used, so this stays false. */
        public ReadOnlyBooleanProperty udpUsedProperty() {
            return udpUsed.getReadOnlyProperty();
        }

        /**
         * One counter shared by every voice frame sent; the lock keeps concurrent increments
         * distinct, and the first frame gets 1.
         */
        private int sequence;

        /** Sends one encoded voice frame of the current transmission to the target channel. */
        void sendVoice(byte[] frame, Integer target) {
            // Frames produced outside state 3, for example during login, are dropped silently.
            if (serviceState != STATE_CONNECTED) {
                return;
            }
            int seq;
            synchronized (this) {
                seq = ++sequence;
            }
            // A null target is sent as 0.
            sendMessage(MessageType.VoicePacket, NorvivexProto.VoicePacket.newBuilder()
                    .setSession(userManager.getCurrentSession())
                    .setSequence(seq)
                    .setTarget(target != null ? target : 0)
                    .setFrame(ByteString.copyFrom(frame)));
            User current = userManager.getCurrentUser();
            Channel channel = getCurrentChannel();
            // Listeners are told after the send, even if the send itself failed.
            for (AudioListener listener : audioListeners) {
                listener.onVoiceSent(frame, current, channel);
            }
        }
    }

    /** The server-wide configs (key/value) sent at login and on change. */
    public class ServerManager {
        private final Map<String, String> configs = new ConcurrentHashMap<>();

        public String getConfig(String key) {
            return configs.get(key);
        }

        public String getConfigOrDefault(String key, String defaultValue) {
            return configs.getOrDefault(key, defaultValue);
        }

        /** Sets a server config here and on the server. */
        public void putConfig(String key, String value) {
            // Stored locally first, so getConfig returns the new value before the server confirms
            // it.
            configs.put(key, value);
            connectionManager.sendMessage(MessageType.ServerConfig, NorvivexProto.ServerConfig.newBuilder()
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey(key).setValue(value)));
        }

        void apply(NorvivexProto.ServerConfig config) {
            // Merges: keys absent from the message keep their old values until clear runs at the
            // end of the session.
            for (NorvivexProto.KeyValue keyValue : config.getConfigList()) {
                configs.put(keyValue.getKey(), keyValue.getValue());
            }
        }

        void clear() {
            configs.clear();
        }
    }
}
