package norvivex.plugins.sip_bridge;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.MainWindowController;
import norvivex.dc.core.NorvivexDC;
import norvivex.kotlin.utils.custom.controls.buttons.TSPluginToggleButton;
import norvivex.model.Channel;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.sip_bridge.model.SipBridgeSettings;
import norvivex.plugins.sip_bridge.model.SipCall;
import norvivex.plugins.sip_bridge.view.LXRAnalogDialView;
import norvivex.plugins.sip_bridge.view.SipBridgeSettingsPresenter;
import norvivex.plugins.sip_bridge.view.SipPaneView;
import norvivex.service.connection.ConnectionServiceListener;
import norvivex.settings.SettingsPresenter;

public class SipBridgePlugin extends Plugin {

    private static final Logger logger = LoggerFactory.getLogger(SipBridgePlugin.class.getName());

    private static final String RESOURCE_BASE_NAME = SipBridgePlugin.class.getPackage().getName() + ".SipBridgePlugin";
    /**
     * Loaded once at class initialization with the locale current at that time.
     */
    public static final ResourceBundle BUNDLE = ResourceBundle.getBundle(RESOURCE_BASE_NAME, Globals.getLocale());

    /**
     * A missing key returns the key itself, so the UI shows the raw key instead of failing.
     */
    public static String getResourceByName(String name) {
        try {
            return BUNDLE != null ? BUNDLE.getString(name) : name;
        } catch (Exception exception) {
            return name;
        }
    }


    private static final int WEIGHT = 100;

    private SipPaneView dialView;


    private SipCallBridgeController controller;

    private UserActionView userActionView;

    // The roles come from the server's address book, which answers only once the server session
    // is connected; that happens after the link's onConnected.
    private final ConnectionServiceListener serverSessionListener = new ConnectionServiceListener() {
        @Override
        public void onConnected() {
            if (controller != null) {
                controller.initTimeoutSetting();
            }
        }
    };

    /**
     * Copied into the controller only inside enable(), so setDebug takes effect on the next
     * enable.
     */
    private static boolean DEBUG = false;

    public SipBridgePlugin() {
        mWeight = WEIGHT;
    }

    /**
     * Main channels are cleared on disconnect. The action view is dropped and rebuilt in
     * onConnected.
     */
    @Override
    public void onDisconnected() {
        if (controller != null){
            controller.setSipMainChannel(null);
            controller.setTetraMainChannel(null);
        }

        if (userActionView != null) {
            userActionView = null;
        }
    }

    @Override
    public void onConnected() {
        if(controller != null) {
            controller.initTimeoutSetting();
        }
        if (dialView != null){
            dialView.checkPanelScope();
        }

        // Before the first connect, and after any disconnect, createUserActionViews returns a list
        // holding one null element.
        if (userActionView == null){
            userActionView = new SipCallActionView();
        }
    }

    @Override
    public void onBeforeDisconnected() {

    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return Arrays.asList(
                userActionView
        );
    }

    public SipCallBridgeController getController() {
        return controller;
    }

    @Override
    public Node getView() {
        return null;
    }

    @Override
    public TSPluginToggleButton getToolbarButton() {
        return null;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return getResourceByName("title");
    }

    @Override
    public ProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public SettingsPresenter getSettingsView() {
        // The settings page is offered only while the plugin is enabled.
        return enabled ? new SipBridgeSettingsPresenter() : null;
    }

    @Override
    public void enable() {
        enabled = true;
        // The controller must exist before it is registered as a channel, user and notification
        // listener below.
        controller = new SipCallBridgeController(this);
        SipCallBridgeController.SIP_DEBUG = DEBUG;

        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        channelPlugin.addListener(controller);

        Globals.SERVICE.getUserManager().registerUserObserver(controller);

        Globals.SERVICE.getServerNotificationManager().registerServerNotificationListener(controller);
        ConnectionPlugin.getConnectionService().addListener(serverSessionListener);

        controller.start();

        // getDial() creates the dial view on first use.
        getDial().start();
    }

    public void activateDial(SipCall sipCall) {
        MainWindowController.getInstance().getPttComponent().activateSipBridgeComponent();
        getDial().activateDial(sipCall);
    }

    public void actualizeSipInterface() {
        actualizeSipInterface(1);
    }

    // Retries once per second until the main window's PTT component exists, up to 30 attempts
    private void actualizeSipInterface(int tryCount) {
        // Each attempt runs on a fresh thread after a one-second sleep, and the next attempt
        // starts a new thread. A lost connection ends the chain silently.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            if (!ConnectionPlugin.getConnectionService().isConnected()) {
                return;
            }
            logger.warn("SIP actualize interface, trying {} : {} , {} {}",
                    tryCount,
                    ConnectionPlugin.getConnectionService().isConnected(),
                    MainWindowController.getInstance(),
                    MainWindowController.getInstance() != null ? MainWindowController.getInstance().getPttComponent() : null);
            if (MainWindowController.getInstance() != null && MainWindowController.getInstance().getPttComponent() != null) {
                MainWindowController.getInstance().getPttComponent().checkIfSipPluginEnabled();
            } else if (tryCount < 30) {
                actualizeSipInterface(tryCount + 1);
            } else {
                logger.warn("Unable to add the SIP button to Main Window interface: {} {}",
                        MainWindowController.getInstance(),
                        MainWindowController.getInstance() != null ? MainWindowController.getInstance().getPttComponent() : null);
            }
        }).start();

    }


    @Override
    public void disable() {
        // Listeners are removed before stop() so no callbacks reach a stopped controller. The
        // controller field stays set, so getSipChannel still queries it.
        Globals.SERVICE.getServerNotificationManager().unregisterServerNotificationListener(controller);
        ConnectionPlugin.getConnectionService().removeListener(serverSessionListener);
        Globals.SERVICE.getUserManager().unregisterUserObserver(controller);

        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        channelPlugin.removeListener(controller);

        controller.stop();

        enabled = false;
        if (dialView != null) {
            dialView.stop();
            // Dropped so the next getDial() builds a fresh view.
            dialView = null;
        }

        // Runs on the FX thread so the main window can refresh its SIP button.
        Platform.runLater(() -> MainWindowController.getInstance().getPttComponent().checkIfSipPluginEnabled());
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }

    public SipPaneView getDial() {
        if(dialView == null) {
            dialView = new SipPaneView();
            // A hidden dial takes no layout space.
            dialView.managedProperty().bind(dialView.visibleProperty());
        }
        return dialView;
    }

    public Channel getSipChannel(){
        return controller != null ? controller.getSipMainChannel() : null;
    }

    public boolean isSipActive(){
        // Active when either the SIP or the TETRA main channel is set.
        return controller != null && ( controller.getSipMainChannel() != null || controller.getTetraMainChannel()!=null);
    }

    /**
     * Returns true for call types other than SIP, TETRA and LXR. A disabled subsystem is logged,
     * reported to the user and returns false. The bundle message takes the subsystem name as its
     * %s argument, and LXR is reported as "Analog".
     */
    public boolean ensureCallFeatureEnabled(SipCallBridgeController.SIP_CALL_TYPE type) {
        SipBridgeSettings settings = NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class);
        boolean enabled;
        String subsystem;
        switch (type) {
            case SIP:
                enabled = settings.isSipEnabled();
                subsystem = "SIP";
                break;
            case TETRA:
                enabled = settings.isTetraEnabled();
                subsystem = "TETRA";
                break;
            case LXR:
                enabled = settings.isLxrEnabled();
                subsystem = "Analog";
                break;
            default:
                return true;
        }
        if (!enabled) {
            logger.warn("Blocked {} call: {} telephony subsystem is disabled in settings", type, subsystem);
            String message = String.format(SipBridgePlugin.getResourceByName("call_blocked_subsystem_disabled"), subsystem);
            Globals.NOTIFICATION_MANAGER.error(message);
        }
        return enabled;
    }

    //region SipCallBridgeController

    public Node getButtonPane() {
        return controller.getButtonPane();
    }

    public SipCall makeSipCall(String sipContact, Runnable onSuccess) {
        return controller.makeSipCall(sipContact, onSuccess);
    }

    public SipCall makeTetraCall(String encodedAddress, Runnable onSuccess) {
        return controller.makeTetraCall(encodedAddress, onSuccess);
    }

    public SipCall makeLxrCall(LXRAnalogDialView.LxrCallData data, Runnable onSuccess) {
        return controller.makeLxrCall(data, onSuccess);
    }

    public SipCall findLxrCall(String lxrGate) {
        return controller.findLxrCall(lxrGate);
    }

    public SipCall startLxrGateCall(LXRAnalogDialView.LxrCallData data) {
        return controller.startLxrGateCall(data);
    }

    public String getContactByNumber(String sipNumberExt) {
        return controller.getContactByNumber(sipNumberExt);
    }

    //endregion

    @Override
    public void setDebug(boolean debug) {
        logger.warn("DEBUG MODE {}", debug ? "ON" : "OFF");
        DEBUG = debug;
    }
}
