/*
 * Enables USB and HID input devices by opening one shared LibUSB context, scanning the USB device
 * list once, then rescanning on each hotplug notification or, failing that, every 3 seconds.
 * Whenever the list's hash changes, it starts or restarts a DeviceManager on the FX thread. When
 * enabled, it also starts a TIPRO HID thread with a scene key filter that swallows keyboard events
 * arriving within 150 ms of a TIPRO event, plus a HID PTT engine. disable() clears the enabled
 * flag first so pending scans and queued FX tasks stop, tears the workers down, and closes the
 * context after 500 ms.
 */
package norvivex.plugins.inputdevices;

import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.usb4java.Context;
import org.usb4java.LibUsb;

import norvivex.Globals;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.ticker.Ticker;
import norvivex.modules.multimedia.data.AudioSettings;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.inputdevices.devices.tipro.TiproHidThread;
import norvivex.plugins.inputdevices.hid.HidPttEngine;
import norvivex.settings.SettingsPresenter;

public class InputDevicesPlugin extends Plugin {

	private static final Logger logger = LoggerFactory.getLogger(InputDevicesPlugin.class.getName());

    public static final String ID = InputDevicesPlugin.class.getName();
    /**
     * Loaded once at class initialisation with the locale from Globals; getName reads its "title"
     * key.
     */
    public static final ResourceBundle BUNDLE = ResourceBundle.getBundle(ID, Globals.getLocale());

    private DeviceManager deviceManager;
    private Future<?> deviceCheckTimer;
    private UsbDeviceChangeNotifier usbNotifier;
    private TiproHidThread tiproHidThread;
    private HidPttEngine hidPttEngine;

    /**
     * Static and public, so setDebug switches it for every instance; here it only adds a per-scan
     * log of the device key.
     */
    public static boolean DEBUG = false;

    /**
     * Zero means no list has been seen yet. It is volatile because scan threads write it while
     * disable() resets it from another thread.
     */
    private volatile int deviceListHashCode = 0;
    private EventHandler<KeyEvent> tiproKeyFilter;
    private volatile boolean keyFilterInstalled = false;

    // Single shared LibUSB context for the whole plugin: initialised in enable(),
    // released in disable().
    private static org.usb4java.Context usbContext = null;

    /**
     * The plugin has no view, icon, protocol handler, settings page or action views; each of these
     * getters returns null.
     */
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
        return BUNDLE.getString("title");
    }

    @Override
    public ProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public SettingsPresenter getSettingsView() {
        return null;
    }

    @Override
    public void enable() {
        // In automation mode no context, scan, notifier or thread is created, yet enabled is true;
        // each stop helper in disable() tolerates the null fields.
        if (Boolean.parseBoolean(System.getProperty("norvivex.automation", "false"))) {
            logger.warn("Automation/headless mode: skipping USB/HID input-device scanning");
            enabled = true;
            return;
        }

        // The context is static and created only when absent. On init failure it is reset to null,
        // so checkDevices returns without scanning while the HID threads below still start.
        if(usbContext == null) {
            usbContext = new org.usb4java.Context();
            int rc = LibUsb.init(usbContext);
            if (rc != LibUsb.SUCCESS) {
                logger.error("LibUsb.init failed with code {}", rc);
                usbContext = null;
            }
        }

        // Clearing any previous notifier or timer first keeps a repeated enable() from running two
        // rescan sources.
        stopCheckTimer();
        stopUsbNotifier();
        // Must precede checkDevices, whose scan thread returns at once while enabled is false.
        enabled = true;
        checkDevices();
        // Prefer hotplug notifications; fall back to the 3s enumeration poll
        // when they are unavailable.
        UsbDeviceChangeNotifier n = UsbDeviceChangeNotifier.create(this::checkDevices);
        if (n.start()) {
            usbNotifier = n;
        } else {
            logger.warn("USB device-change notifications unavailable; using legacy 3s enumeration poll");
            // Used only when start() reports failure; the immediate scan above already covered the
            // first enumeration.
            deviceCheckTimer = Ticker.start(this::checkDevices, 3000, 3000);
        }

        // Start TIPRO HID thread when enabled in settings
        stopTiproThread();
        // isTiproEnabled treats missing or unreadable settings as enabled.
        if (isTiproEnabled()) {
            tiproHidThread = new TiproHidThread();
            tiproHidThread.start();
            logger.warn("External device HID thread started");
            installTiproKeyFilter();
        } else {
            logger.warn("External device HID disabled in settings");
        }

        // The PTT engine is recreated on every enable, independent of the TIPRO setting.
        stopHidPttEngine();
        hidPttEngine = new HidPttEngine();
        hidPttEngine.start();
    }

    /**
     * Each call spawns its own thread so the notifier, timer or enable() never block on USB
     * enumeration; overlapping calls can scan concurrently.
     */
    public void checkDevices() {
        new Thread(() -> {
            if(!enabled){
                // A scan that finds the plugin disabled also cancels the legacy poll timer.
                stopCheckTimer();
                return;
            }

            // Snapshot the shared context so a concurrent disable() swapping
            // usbContext doesn't change it mid-scan.
            final org.usb4java.Context ctx = usbContext;
            if(ctx == null)
                return;

            final String deviceKey;
            try {
                deviceKey = UsbDeviceScanner.deviceListKey(new UsbScanApiImpl(ctx));
            } catch (Exception e) {
                logger.error(ExceptionUtils.buildStackTrace(e));
                return;
            }

            // Start or restart the device manager only when the device list changed.
            int newHash = deviceKey.hashCode();
            if(deviceListHashCode != newHash){
                deviceListHashCode = newHash;
                // deviceManager is only read and written on the FX thread, here and in disable().
                Platform.runLater(() -> {
                    // disable() may have run between posting this task and its execution.
                    if(!enabled)
                        return;
                    try {
                        if(deviceManager == null) {
                            logger.warn("Device manager is starting because device list has devices\n{}", deviceKey);
                            deviceManager = new DeviceManager();
                            deviceManager.start();
                        }
                        else{
                            logger.warn("Device manager is restarting because device list has changed\n{}", deviceKey);
                            deviceManager.restart();
                        }
                    } catch (Exception e) {
                        logger.error(ExceptionUtils.buildStackTrace(e));
                    }
                });
            }

            if(DEBUG)
                logger.warn("Device manager listed:{}", deviceKey);

        }).start();
    }

    @Override
    public void disable() {
        // Cleared first so in-flight scans and queued FX runnables bail out. The device list is
        // forgotten, so the next enable() starts the device manager for the devices still there.
        enabled = false;
        // Forgetting the list makes the first scan after the next enable() see a change and start
        // a fresh manager.
        deviceListHashCode = 0;
        stopTiproThread();
        stopHidPttEngine();

        Platform.runLater(() -> {
            if (deviceManager != null) {
                deviceManager.cancel();
                deviceManager = null;
            }
        });

        // Cancel the hotplug callback before closing the context.
        stopUsbNotifier();
        stopCheckTimer();

        // Release the shared context after a short delay so an in-flight scan
        // can finish with it.
        Context ctxToClose = usbContext;
        usbContext = null;
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {}
            if (ctxToClose != null) LibUsb.exit(ctxToClose);
        }).start();
    }

    /**
     * Checks if TIPRO handset support is enabled in settings.
     * Defaults to true if setting is not yet initialized.
     */
    private boolean isTiproEnabled() {
        // Missing settings or an exception while reading them both count as enabled.
        try {
            AudioSettings s = Globals.AUDIO_VIDEO_SETTING;
            return s == null || s.isTiproEnabled();
        } catch (Exception e) {
            return true;
        }
    }

    private void installTiproKeyFilter() {
        // Returns early only once an install on the FX thread has completed and set the flag.
        if (keyFilterInstalled) return;
        tiproKeyFilter = event -> {
            // Consumes every key event type, pressed, released or typed, reported within 150 ms of
            // a TIPRO keyboard event.
            if (TiproHidThread.isRecentTiproKeyboardEvent(150)) {
                event.consume();
            }
        };
        // Install on the first stage that has a scene.
        Platform.runLater(() -> {
            try {
                // Only the first Stage with a scene receives the filter; other windows see TIPRO
                // keystrokes unfiltered.
                for (Window w : Window.getWindows()) {
                    if (w instanceof Stage && w.getScene() != null) {
                        w.getScene().addEventFilter(KeyEvent.ANY, tiproKeyFilter);
                        keyFilterInstalled = true;
                        logger.warn("TIPRO keyboard ghost filter installed on scene");
                        return;
                    }
                }
                // Stage not ready yet — retry after 2s
                new Thread(() -> {
                    try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
                    Platform.runLater(() -> {
                        for (Window w : Window.getWindows()) {
                            if (w instanceof Stage && w.getScene() != null) {
                                w.getScene().addEventFilter(KeyEvent.ANY, tiproKeyFilter);
                                keyFilterInstalled = true;
                                logger.warn("TIPRO keyboard ghost filter installed on scene (delayed)");
                                return;
                            }
                        }
                    });
                }, "TiproKeyFilterRetry").start();
            } catch (Exception e) {
                logger.warn("Failed to install TIPRO key filter: {}", e.getMessage());
            }
        });
    }

    private void removeTiproKeyFilter() {
        // The install target is not recorded, so removal is attempted on every Stage with a scene.
        // The flag is cleared at once and the filter kept, so an install that follows removes
        // nothing of its own when the queued removal runs.
        if (!keyFilterInstalled || tiproKeyFilter == null) return;
        EventHandler<KeyEvent> installed = tiproKeyFilter;
        keyFilterInstalled = false;
        Platform.runLater(() -> {
            try {
                for (Window w : Window.getWindows()) {
                    if (w instanceof Stage && w.getScene() != null) {
                        w.getScene().removeEventFilter(KeyEvent.ANY, installed);
                    }
                }
            } catch (Exception ignored) {}
        });
    }

    private void stopTiproThread() {
        if (tiproHidThread != null) {
            tiproHidThread.stopThread();
            tiproHidThread = null;
        }
        // Runs even when no thread was running; the guard in removeTiproKeyFilter makes that a
        // no-op.
        removeTiproKeyFilter();
    }

    private void stopHidPttEngine() {
        if (hidPttEngine != null) {
            hidPttEngine.shutdown();
            hidPttEngine = null;
        }
    }

    private void stopCheckTimer() {
        if (deviceCheckTimer != null) {
            // Passing true interrupts a scan tick that is running at that moment.
            deviceCheckTimer.cancel(true);
            deviceCheckTimer = null;
        }
    }

    private void stopUsbNotifier() {
        if (usbNotifier != null) {
            usbNotifier.stop();
            usbNotifier = null;
        }
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }

    @Override
    public void setDebug(boolean debug) {
        logger.warn("DEBUG MODE {}", debug ? "ON" : "OFF");
        DEBUG = debug;
    }
}
