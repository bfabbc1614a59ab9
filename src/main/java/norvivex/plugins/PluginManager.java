package norvivex.plugins;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.core.NorvivexDC;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.service.ProtocolProvider;
import norvivex.service.connection.ConnectionServiceListener;

/**
 * Creates every plugin of the console once, on first use, and drives them through the connection:
 * onBeforeConnected before the link opens, enable + onConnected once it is up, onBeforeDisconnected
 * + disable + onDisconnected when it goes down.
 * <p>
 * Plugins are listed by class name, so a plugin missing from a build is skipped with a log line.
 */
public class PluginManager {
    private static final Logger logger = LoggerFactory.getLogger(PluginManager.class.getName());

    /** Every plugin of the console; ordered by weight after creation. */
    private static final String[] PLUGIN_CLASSES = {
            "norvivex.plugins.connection.ConnectionPlugin",
            "norvivex.plugins.permission.PermissionPlugin",
            "norvivex.plugins.channel.ChannelPlugin",
            "norvivex.plugins.talking_user.TalkingUserPlugin",
            "norvivex.plugins.bridge.BridgePlugin",
            "norvivex.plugins.notificationpane.NotificationPanePlugin",
            "norvivex.plugins.contact_book.ContactBookPlugin",
            "norvivex.plugins.idividualcall.IndividualCallPlugin",
            "norvivex.plugins.video_call.VideoCallPlugin",
            "norvivex.plugins.dguc.DGUCPlugin",
            "norvivex.plugins.chat2.ChatPlugin",
            "norvivex.plugins.call_queue.CallQueuePlugin",
            "norvivex.plugins.emergency.EmergencyPlugin",
            "norvivex.plugins.emergency_acknowledge.EmergencyAcknowledgePlugin",
            "norvivex.plugins.emergencydropper.EmergencyDropperPlugin",
            "norvivex.plugins.sip_bridge.SipBridgePlugin",
            "norvivex.plugins.channel_config_test.ChannelConfigTest",
            "norvivex.plugins.channel_jumping.ChannelJumpingPlugin",
            "norvivex.plugins.select_to_ptt.SelectToPttPlugin",
            "norvivex.plugins.join_to_talk.JoinToTalkPlugin",
            "norvivex.plugins.multilisten.MultiListenPlugin",
            "norvivex.plugins.favorite_ptt.FavoritePttPlugin",
            "norvivex.plugins.inputdevices.InputDevicesPlugin",
            "norvivex.plugins.lwp.LwpPlugin",
            "norvivex.plugins.journal.JournalPlugin",
            "norvivex.plugins.record.RecordPlugin",
            "norvivex.plugins.server_record.ServerRecordPlugin",
            "norvivex.plugins.remote_recording.RemoteRecordingPlugin",
            "norvivex.plugins.phone_book.PhoneBookPlugin",
            "norvivex.plugins.route_list.RouteListPlugin",
            "norvivex.plugins.workgroups.WorkgroupsPlugin",
            "norvivex.plugins.user_monitoring.UserMonitoringPlugin",
            "norvivex.plugins.ofsV3.OfsV3Plugin",
            "norvivex.plugins.maptooljs.MapToolJSPlugin",
            "norvivex.plugins.osm.OsmMapPlugin",
            "norvivex.plugins.tiles_server.SourceTilesPlugin",
            "norvivex.plugins.indoor.IndoorLocalizationPlugin",
    };

    /** How long a login waits for the server session (token and event stream) before the other plugins start. */
    private static final long SERVER_SESSION_WAIT_SECONDS = 10;

    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private boolean loaded = false;

    /** Creates the plugins the first time; a plugin asking for another one while this runs gets it only if already created. */
    private synchronized void loadIfNeeded() {
        if (loaded) {
            return;
        }
        loaded = true;
        for (String className : PLUGIN_CLASSES) {
            try {
                Class<?> type = Class.forName(className);
                plugins.add((Plugin) type.getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException missing) {
                logger.warn("Plugin {} is not in this build", className);
            } catch (Throwable failure) {
                logger.error("Plugin {} could not be created", className, failure);
            }
        }
        List<Plugin> sorted = new ArrayList<>(plugins);
        sorted.sort(Comparator.comparingInt(Plugin::getWeight));
        plugins.clear();
        plugins.addAll(sorted);
    }

    /** All plugins, enabled or not, in weight order. */
    private List<Plugin> getPlugins() {
        loadIfNeeded();
        return new ArrayList<>(plugins);
    }

    /** The plugin of that class (or a subclass), or null. */
    public <T> T getPlugin(Class<T> type) {
        loadIfNeeded();
        for (Plugin plugin : plugins) {
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
        }
        return null;
    }

    public List<Plugin> getEnabledPlugins() {
        List<Plugin> enabled = new ArrayList<>();
        for (Plugin plugin : getPlugins()) {
            if (plugin.isEnabled()) {
                enabled.add(plugin);
            }
        }
        return enabled;
    }

    /** Lets every plugin add its protocol handlers before the link opens. */
    public void onBeforeConnected(ProtocolProvider provider) {
        for (Plugin plugin : getPlugins()) {
            try {
                ProtocolHandler handler = plugin.getProtocolHandler();
                if (handler != null) {
                    provider.addProtocolHandler(handler);
                }
                plugin.onBeforeConnected(provider);
            } catch (Throwable failure) {
                logger.error("Plugin {} failed before connect", plugin.getClass().getName(), failure);
            }
        }
    }

    /**
     * Enables every plugin that is not enabled yet, then tells them all the connection is up. The
     * connection plugin comes first, and the others start once its server session is up or has
     * failed, so their first requests carry its token.
     */
    public void onConnected() {
        List<Plugin> all = getPlugins();
        for (Plugin plugin : all) {
            try {
                if (!plugin.isEnabled() && plugin instanceof ConnectionPlugin) {
                    enableAndAwaitServerSession(plugin);
                } else if (!plugin.isEnabled()) {
                    plugin.enable();
                }
            } catch (Throwable failure) {
                logger.error("Plugin {} failed to enable", plugin.getClass().getName(), failure);
            }
        }
        for (Plugin plugin : all) {
            try {
                if (plugin.isEnabled()) {
                    plugin.onConnected();
                }
            } catch (Throwable failure) {
                logger.error("Plugin {} failed on connect", plugin.getClass().getName(), failure);
            }
        }
    }

    private void enableAndAwaitServerSession(Plugin connectionPlugin) throws InterruptedException {
        CountDownLatch settled = new CountDownLatch(1);
        ConnectionServiceListener listener = new ConnectionServiceListener() {
            @Override
            public void onConnected() {
                settled.countDown();
            }

            @Override
            public void onFailedToConnect() {
                settled.countDown();
            }
        };
        ConnectionPlugin.getConnectionService().addListener(listener);
        try {
            connectionPlugin.enable();
            // Without services no session is set up and nothing is waited for.
            if (!NorvivexDC.APPLICATION_CONTEXT.isNoServices()
                    && !settled.await(SERVER_SESSION_WAIT_SECONDS, TimeUnit.SECONDS)) {
                logger.warn("Server session not up after {} s; the plugins start without it", SERVER_SESSION_WAIT_SECONDS);
            }
        } finally {
            ConnectionPlugin.getConnectionService().removeListener(listener);
        }
    }

    /** Tells the enabled plugins the connection is about to close. */
    public void onBeforeDisconnected() {
        for (Plugin plugin : getEnabledPlugins()) {
            try {
                plugin.onBeforeDisconnected();
            } catch (Throwable failure) {
                logger.error("Plugin {} failed before disconnect", plugin.getClass().getName(), failure);
            }
        }
    }

    /** Disables every enabled plugin (in reverse order) and tells it the connection is gone. */
    public void onDisconnected() {
        List<Plugin> enabled = getEnabledPlugins();
        for (int i = enabled.size() - 1; i >= 0; i--) {
            Plugin plugin = enabled.get(i);
            try {
                plugin.disable();
                plugin.onDisconnected();
            } catch (Throwable failure) {
                logger.error("Plugin {} failed on disconnect", plugin.getClass().getName(), failure);
            }
        }
    }
}
