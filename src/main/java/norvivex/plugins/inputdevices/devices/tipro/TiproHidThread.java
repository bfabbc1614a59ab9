package norvivex.plugins.inputdevices.devices.tipro;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesSpecification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.operations.TerminateCallOperation;
import norvivex.modules.multimedia.data.AudioSettings;

/**
 * Hardware Input Device Plugin – poll loop + button event dispatch.
 * 
 * Priority:
 *   1. <strong>Windows Message mode</strong> — TiproWindowsMessageReader
 *   2. <strong>TIPRO DLL mode</strong> — TiproDllApi/TelKeyCallback
 *   3. <strong>Legacy mode</strong> (no DLL) — hid4java synchronous read or Raw Input
 */
public class TiproHidThread extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(TiproHidThread.class);

    // Usage pages for button detection
    private static final int USAGE_PAGE_TELEPHONY = 0x000B;
    private static final int USAGE_PAGE_CONSUMER = 0x000C;
    private static final int USAGE_PAGE_GENERIC_DESKTOP = 0x0001;

    /** After PTT/Gong press: if this many ms have passed AND no key is physically pressed → release */
    private static final long RELEASE_GRACE_MS = 50;

    private volatile boolean running = true;
    private HidServices hidServices;

    // State tracking for change detection
    private byte prevButtonState = 0;
    private byte prevHookState = 0;

    // PTT/Gong state tracking (for release events)
    private volatile boolean pttActive = false;
    private volatile boolean gongActive = false;
    private volatile long lastPressMs = 0;

    // DLL callback reference (must be kept to prevent GC)
    private TiproDllApi.TelKeyCallback telKeyCallback;

    // Event dispatcher - serialized execution of controller callbacks
    private final ExecutorService eventDispatcher = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TiproEventDispatcher");
        t.setDaemon(true);
        return t;
    });

    private int vendorId = 0x1222;
    private boolean enumerationLogged = false; // log all HID interfaces once per connection

    // Last time a Tipro keyboard event was seen.
    private static volatile long lastTiproKbdEventMs = 0;

    // Raw Input keyboard sink — suppresses ghost keystrokes from Telephony keys.
    private volatile TiproRawInputReader kbdSink;
    private volatile Thread kbdSinkThread;

    // DLL key position used for the handset PTT
    private static final int DLL_KEY_HANDSET_PTT = 7;

    /** Returns true if a Tipro keyboard event happened within windowMs milliseconds. */
    public static boolean isRecentTiproKeyboardEvent(long windowMs) {
        // The timestamp is static and shared by all instances. While it is still 0, any realistic
        // window returns false.
        return System.currentTimeMillis() - lastTiproKbdEventMs < windowMs;
    }

    public TiproHidThread() {
        super("TiproHidThread");
        setDaemon(true);
    }

    /**
     * Load settings from Globals at runtime
     */
    private void loadSettings() {
        try {
            AudioSettings settings = Globals.AUDIO_VIDEO_SETTING;
            if (settings != null) {
                int vid = settings.getTiproVendorId();
                // Only a positive VID from settings replaces the default.
                if (vid > 0) {
                    this.vendorId = vid;
                }
                // Pass the settings on to the audio router
                TiproAudioRouter.updateSettings(settings);
            }
        } catch (Exception e) {
            logger.warn("Failed to load TIPRO settings, using defaults: {}", e.getMessage());
        }
        
        logger.warn("TIPRO device filter: VID=0x{} (any PID)",
            String.format("%04X", vendorId));
    }

    @Override
    public void run() {
        logger.warn("TIPRO HID thread started");
        
        // Load settings first
        loadSettings();

        // Priority 1: Windows Message mode (no DLL needed)
        if (tryWindowsMessageMode()) {
            logger.warn("TIPRO HID thread stopped (Windows Message mode)");
            return;
        }

        // Priority 2: TIPRO DLL mode
        if (tryDllMode()) {
            logger.warn("TIPRO HID thread stopped (DLL mode)");
            return;
        }

        logger.warn("TIPRO: DLL not available, falling back to hid4java/RawInput");
        runLegacyMode();
        logger.warn("TIPRO HID thread stopped");
    }

    // ========================================================================
    // Windows Message mode
    // ========================================================================

    private boolean tryWindowsMessageMode() {
        TiproWindowsMessageReader reader = new TiproWindowsMessageReader(vendorId);
        if (!reader.start()) {
            return false;
        }
        logger.warn("TIPRO: Windows Message mode started (no DLL, VID=0x{})",
            String.format("%04X", vendorId));

        prevButtonState = 0;
        prevHookState = 0;
        // Reports are 8 bytes. Byte 0 is the hook state and byte 1 the button code.
        byte[] data = new byte[8];

        try {
            while (running) {
                int bytesRead = reader.read(data, 20);
                // A negative count ends this mode. Unless the thread is stopping, the method then
                // returns false, so run() goes on to DLL or legacy mode.
                if (bytesRead < 0) break;  // reader stopped or device disconnected
                if (bytesRead > 0) {
                    logger.warn("TIPRO WinMsg: normalized hook=0x{} btn=0x{}",
                        String.format("%02X", data[0] & 0xFF), String.format("%02X", data[1] & 0xFF));
                    lastTiproKbdEventMs = System.currentTimeMillis();
                    processHidReport(data);
                }
            }
        } finally {
            reader.stop();
            // This runs on every exit path, so an active gong or PTT is always released when the
            // mode ends.
            if (gongActive) {
                gongActive = false;
                eventDispatcher.execute(() -> Globals.GONG_CONTROLLER.onGongReleased());
            }
            if (pttActive) {
                pttActive = false;
                eventDispatcher.execute(() -> Globals.GONG_CONTROLLER.onPttReleased());
            }
            logger.warn("TIPRO: Windows Message mode stopped");
        }
        return !running;
    }

    // ========================================================================
    // DLL mode
    // ========================================================================

    private boolean tryDllMode() {
        TiproDllApi dll = new TiproDllApi();
        int reconnectInterval = 5000;

        while (running) {
            if (!dll.isAvailable() && !dll.init()) {
                // The interval is 5000 on the first attempt and again after every successful
                // session, because it is reset after a good init. So an init failure right after a
                // lost device also returns false, and run() falls back to legacy mode.
                if (reconnectInterval == 5000) {
                    // First attempt failed — DLL/driver not present, no point retrying
                    return false;
                }
                sleep(reconnectInterval);
                // Backoff between retries runs 5000, 10000, 20000, 40000 and then stays at the
                // 60000 ms cap.
                reconnectInterval = Math.min(reconnectInterval * 2, 60000);
                continue;
            }

            reconnectInterval = 5000;
            // Start a raw-input keyboard sink to suppress ghost keystrokes while polling
            startKeyboardSink();
            logger.warn("TIPRO DLL: polling started");
            try {
                pollWithDll(dll);
            } catch (Exception e) {
                logger.warn("TIPRO DLL: error during polling: {}", e.getMessage());
            }
            stopKeyboardSink();
            dll.close();

            if (running) {
                // Fire release events on disconnect to avoid stuck state
                if (gongActive) {
                    gongActive = false;
                    eventDispatcher.execute(() -> Globals.GONG_CONTROLLER.onGongReleased());
                }
                if (pttActive) {
                    pttActive = false;
                    eventDispatcher.execute(() -> Globals.GONG_CONTROLLER.onPttReleased());
                }
                logger.warn("TIPRO DLL: device lost, reconnecting in {}ms", reconnectInterval);
                sleep(reconnectInterval);
            }
        }

        // The loop ends only when running is false, and that is the only way this method returns
        // true.
        dll.close();
        return true;
    }

    private void pollWithDll(TiproDllApi dll) {
        // Use callbacks if available (detect press+release directly), else per-key polling.
        boolean usingCallbacks = tryRegisterTelephonyCallbacks(dll);
        // Callbacks are unregistered only on this path. The fallback never registered any.
        if (usingCallbacks) {
            pollWithCallbacks(dll);
            unregisterTelephonyCallbacks(dll);
        } else {
            pollKeysByPosition(dll);
        }
    }

    /**
     * Build the callback lambda and register it with the DLL for all telephony devices.
     * Returns true if at least one registration succeeded, false if no telephony devices
     * were detected or every registration failed.
     */
    private boolean tryRegisterTelephonyCallbacks(TiproDllApi dll) {
        if (!dll.detectTelephonyDevices()) {
            logger.warn("TIPRO DLL: no telephony devices — using key-position fallback");
            return false;
        }
        telKeyCallback = (nID, nUsagePage, nLinkUsage, nUsage, bPressed) -> {
            byte usageCode = (byte)(nUsage & 0xFF);
            boolean pressed = (bPressed != 0);
            // Callback events with usage 0x20 are dropped before dispatch.
            if ((usageCode & 0xFF) != 0x20) { // usage 0x20 is ignored
                logger.warn("TIPRO DLL CB: device={} page=0x{} usage=0x{} {}",
                    nID & 0xFFFF, String.format("%04X", nUsagePage & 0xFFFF),
                    String.format("%02X", usageCode & 0xFF), pressed ? "PRESSED" : "released");
                if (pressed) {
                    // The DLL callback has no previous state, so a press is sent as (0 → code) and
                    // a release as (code → 0). Only the current value matters downstream.
                    onButtonStateChanged((byte) 0x00, usageCode);
                } else {
                    onButtonStateChanged(usageCode, (byte) 0x00);
                }
            }
            return 0;
        };
        boolean anyRegistered = false;
        int n = dll.getNumTelDevices();
        for (int i = 0; i < n; i++) {
            if (dll.registerTelephonyCallbacks(i, telKeyCallback)) {
                anyRegistered = true;
            }
        }
        if (!anyRegistered) {
            telKeyCallback = null;
            logger.warn("TIPRO DLL: callback registration failed — using key-position fallback");
        }
        return anyRegistered;
    }

    private void unregisterTelephonyCallbacks(TiproDllApi dll) {
        int n = dll.getNumTelDevices();
        for (int i = 0; i < n; i++) dll.stopTelephonyCallbacks(i);
        telKeyCallback = null;
    }

    /**
     * Callback-active main loop:
     * - Polls hook state every 20 ms (not in callbacks)
     * - PTT/Gong release detected via key-state polling (safety net after RELEASE_GRACE_MS)
     */
    private void pollWithCallbacks(TiproDllApi dll) {
        int prevHook = -1;
        int errorCount = 0;
        while (running && dll.isAvailable()) {
            int hookState = dll.getHookState();
            if (hookState >= 0) {
                errorCount = 0;
                if (prevHook != -1 && hookState != prevHook) {
                    // DLL hook 0 is mapped to 0x01 (off-hook) so it matches byte 0 of the HID
                    // report that processHidReport handles. prevHook -1 means the first read only
                    // sets the baseline.
                    byte newHook = (byte)(hookState == 0 ? 0x01 : 0x00);
                    byte oldHook = (byte)(prevHook   == 0 ? 0x01 : 0x00);
                    onHookStateChanged(oldHook, newHook);
                }
                prevHook = hookState;
            } else if (++errorCount > 50) {
                logger.warn("TIPRO DLL: device unresponsive, reconnecting");
                return;
            }
            // Release safety net — only poll key state when PTT/Gong is active
            if (pttActive || gongActive) {
                // lastPressMs is set on every non-zero button code, so any further press restarts
                // the grace period. This keeps key bounce from releasing early.
                long sincePress = System.currentTimeMillis() - lastPressMs;
                if (sincePress > RELEASE_GRACE_MS && !isAnyKeyPhysicallyPressed(dll)) {
                    logger.warn("TIPRO DLL: release safety net fired ({}ms since press, no key pressed)", sincePress);
                    // The 0x10 is only a placeholder previous code. A current value of 0 releases
                    // whichever of gong or PTT is active.
                    onButtonStateChanged((byte)0x10, (byte)0x00);
                }
            }
            sleep(20); // 20ms — matches HID path
        }
    }

    /**
     * Returns true if any of the 6 Sbx keys or the handset PTT reports the pressed state (0x80).
     */
    private boolean isAnyKeyPhysicallyPressed(TiproDllApi dll) {
        for (int key = 1; key <= 6; key++) {
            if (dll.getSbxKeyState(key) == 0x80) return true;
        }
        // 0x80 is the pressed value, the same test pollKeysByPosition uses.
        return dll.getHandsetPtt() == 0x80;
    }

    /**
     * Key-position fallback: polls all 6 Sbx keys + PTT + Hook via individual DLL calls.
     * Maps Sbx key position to legacy button code via {@link #onDllKeyByPositionChanged}.
     *
     * The first successful read of each key only initializes its cached state, so no
     * event is fired on the very first poll.
     */
    private void pollKeysByPosition(TiproDllApi dll) {
        // The array has 7 entries so key numbers 1–6 index it directly. Index 0 is unused. -1
        // marks a key not read yet.
        int[] prevKeys = new int[7]; // index 1-6 = Sbx keys
        java.util.Arrays.fill(prevKeys, -1);
        int prevPtt  = -1;
        int prevHook = -1;
        int errorCount = 0;
        while (running && dll.isAvailable()) {
            boolean anyRead = false;
            for (int key = 1; key <= 6; key++) {
                int state = dll.getSbxKeyState(key);
                if (state >= 0) {
                    anyRead = true;
                    // No event fires until a key has a baseline, so a key held at startup is not
                    // reported.
                    if (prevKeys[key] != -1 && state != prevKeys[key]) {
                        onDllKeyByPositionChanged(key, state == 0x80);
                    }
                    prevKeys[key] = state;
                }
            }
            int pttState = dll.getHandsetPtt();
            if (pttState >= 0) {
                anyRead = true;
                // Handset PTT is forwarded as its own key position
                if (prevPtt != -1 && pttState != prevPtt) {
                    onDllKeyByPositionChanged(DLL_KEY_HANDSET_PTT, pttState == 0x80);
                }
                prevPtt = pttState;
            }
            int hookState = dll.getHookState();
            if (hookState >= 0) {
                anyRead = true;
                if (prevHook != -1 && hookState != prevHook) {
                    byte newHook = (byte)(hookState == 0 ? 0x01 : 0x00);
                    byte oldHook = (byte)(prevHook   == 0 ? 0x01 : 0x00);
                    onHookStateChanged(oldHook, newHook);
                }
                prevHook = hookState;
            }
            // Only a pass where no key, PTT or hook read succeeded counts as an error.
            if (!anyRead) {
                if (++errorCount > 50) {
                    logger.warn("TIPRO DLL: device unresponsive, reconnecting");
                    return;
                }
            } else {
                errorCount = 0;
            }
            // Release safety net for PTT/Gong
            if (pttActive || gongActive) {
                long sincePress = System.currentTimeMillis() - lastPressMs;
                if (sincePress > RELEASE_GRACE_MS && !isAnyKeyPhysicallyPressed(dll)) {
                    logger.warn("TIPRO DLL (pos): release safety net fired ({}ms since press)", sincePress);
                    onButtonStateChanged((byte)0x10, (byte)0x00); // release
                }
            }
            sleep(20);
        }
    }

    /**
     * Maps a Sbx key position to the legacy button code and fires a press/release event,
     * replicating the normal HID button flow.
     *
     * <pre>
     * pos 1 = volume down → no event (hardware-handled)
     * pos 2 = volume up   → no event (hardware-handled)
     * pos 3 → 0x50 (gong)
     * pos 4 → 0x70 (terminate call)
     * pos 5 → 0x10 (PTT)
     * pos 6 → 0x40 (PTT)
     * pos 7 = handset PTT → 0x20 (PTT)
     * </pre>
     */
    private void onDllKeyByPositionChanged(int dllKey, boolean pressed) {
        byte buttonCode;
        switch (dllKey) {
            case 1: case 2:
                // Volume keys are handled by the hardware; no event is fired.
                logger.warn("TIPRO DLL: volume {} (hardware-handled)", dllKey == 1 ? "down" : "up");
                return;
            case 3: buttonCode = (byte)0x50; break; // gong
            case 4: buttonCode = (byte)0x70; break; // Return
            case 5: buttonCode = (byte)0x10; break; // Access
            case 6: buttonCode = (byte)0x40; break;
            // Position 7 never comes from the Sbx loop. Only the handset PTT read forwards it.
            case DLL_KEY_HANDSET_PTT: buttonCode = (byte)0x20; break; // handset PTT — always talk
            default: return;
        }
        logger.warn("TIPRO DLL (pos-fallback): key {} {} → 0x{}",
            dllKey, pressed ? "PRESSED" : "released", String.format("%02X", buttonCode & 0xFF));
        if (pressed) {
            onButtonStateChanged((byte)0x00, buttonCode);
        } else {
            onButtonStateChanged(buttonCode, (byte)0x00);
        }
    }

    // ========================================================================
    // Legacy mode (hid4java, no DLL)
    // ========================================================================

    private void runLegacyMode() {
        try {
            HidServicesSpecification spec = new HidServicesSpecification();
            // With autostart off, services start explicitly inside the try, so a startup failure
            // ends legacy mode here.
            spec.setAutoStart(false);
            hidServices = HidManager.getHidServices(spec);
            hidServices.start();
        } catch (Exception e) {
            logger.error("Failed to initialize HID services: {}", e.getMessage());
            return;
        }

        int reconnectInterval = 5000;
        while (running) {
            HidDevice device = findTiproDevice();

            if (device == null) {
                logger.warn("TIPRO device not found, retrying in {}ms", reconnectInterval);
                sleep(reconnectInterval);
                reconnectInterval = Math.min(reconnectInterval * 2, 60000);
                continue;
            }

            reconnectInterval = 5000;
            enumerationLogged = false;
            logger.warn("TIPRO device selected: {} (VID=0x{}, PID=0x{}, UsagePage=0x{}, IF#{})",
                device.getProduct(),
                String.format("%04X", device.getVendorId()),
                String.format("%04X", device.getProductId()),
                String.format("%04X", device.getUsagePage()),
                device.getInterfaceNumber());

            // If this is a Generic Desktop keyboard interface, use Raw Input instead of hid4java
            boolean isKeyboard = device.getUsagePage() == 0x0001;
            if (isKeyboard) {
                runWithRawInput(device);
            } else {
                // A failed open retries after a fixed 5 s, without backoff and without the release
                // step below, because continue skips it.
                if (!device.open()) {
                    logger.warn("Failed to open TIPRO device (UsagePage=0x{})",
                        String.format("%04X", device.getUsagePage()));
                    sleep(5000);
                    continue;
                }

                logger.warn("TIPRO device opened successfully (UsagePage=0x{}, IF#{})",
                    String.format("%04X", device.getUsagePage()),
                    device.getInterfaceNumber());

                // Each session starts from a released baseline.
                prevButtonState = 0;
                prevHookState = 0;

                try {
                    pollDevice(device);
                } catch (Exception e) {
                    logger.warn("TIPRO device error: {}", e.getMessage());
                } finally {
                    device.close();
                    logger.warn("TIPRO device closed");
                }
            }

            // Releasing an active gong or PTT after a lost device keeps the controller from
            // staying pressed.
            if (running) {
                if (gongActive) {
                    gongActive = false;
                    eventDispatcher.execute(() -> Globals.GONG_CONTROLLER.onGongReleased());
                }
                if (pttActive) {
                    pttActive = false;
                    eventDispatcher.execute(() -> Globals.GONG_CONTROLLER.onPttReleased());
                }
                sleep(5000);
            }
        }

        if (hidServices != null) {
            hidServices.shutdown();
        }
    }

    private void runWithRawInput(HidDevice device) {
        logger.warn("TIPRO: using Raw Input for keyboard interface (VID=0x{}, PID=0x{})",
            String.format("%04X", device.getVendorId()),
            String.format("%04X", device.getProductId()));

        TiproRawInputReader reader = new TiproRawInputReader(vendorId);
        if (!reader.start()) {
            logger.warn("TIPRO: Raw Input failed to start (Windows-only, or init error)");
            return;
        }

        prevButtonState = 0;
        prevHookState = 0;
        byte[] data = new byte[8];
        long lastDeviceCheck = System.currentTimeMillis();

        try {
            while (running) {
                int bytesRead = reader.read(data, 20);
                if (bytesRead < 0) break; // disconnected
                if (bytesRead > 0) {
                    processHidReport(data);
                }
                // Periodically check if device is still connected
                long now = System.currentTimeMillis();
                // Raw Input reads cannot report a disconnect, so the device is re-enumerated every
                // 10 s to detect one.
                if (now - lastDeviceCheck > 10000) {
                    lastDeviceCheck = now;
                    // Clearing the flag makes findTiproDevice log the interface list again on each
                    // 10-second check.
                    enumerationLogged = false;
                    if (findTiproDevice() == null) {
                        logger.warn("TIPRO: device disconnected (Raw Input mode)");
                        break;
                    }
                    enumerationLogged = true;
                }
            }
        } finally {
            reader.stop();
            logger.warn("TIPRO: Raw Input session ended");
        }
    }

    private void pollDevice(HidDevice device) {
        byte[] data = new byte[8];

        while (running && device.isOpen()) {
            int bytesRead = device.read(data, 20);

            // A negative count ends the session and leads to close and reconnect. Zero only means
            // the 20 ms read timed out.
            if (bytesRead < 0) {
                String errorMsg = device.getLastErrorMessage();
                logger.warn("TIPRO device read error: {} (UsagePage=0x{}, IF#{})",
                    errorMsg != null ? errorMsg : "unknown",
                    String.format("%04X", device.getUsagePage()),
                    device.getInterfaceNumber());
                break;
            }

            if (bytesRead == 0) {
                continue;
            }

            processHidReport(data);
        }
    }

    // ========================================================================
    // Shared HID report processing
    // ========================================================================

    /**
     * Process an 8-byte HID report.
     * Used by Windows Message mode, Raw Input and hid4java reads.
     *
     * <p>byte 0 = hook state (1=off-hook, 0=on-hook), byte 1 = button code.
     */
    private void processHidReport(byte[] data) {
        byte hookState   = data[0];
        byte buttonState = data[1];

        // Session start resets the previous state to 0, so a first report with byte 0 = 0x01 fires
        // an off-hook event. A first report with button 0 fires nothing.
        if (hookState != prevHookState) {
            byte previousHook = prevHookState;
            prevHookState = hookState;
            logger.warn("TIPRO: hook event received: {} → {}",
                    previousHook == 0x01 ? "OFF-HOOK" : "ON-HOOK",
                    hookState    == 0x01 ? "OFF-HOOK" : "ON-HOOK");
            onHookStateChanged(previousHook, hookState);
        }

        // A direct change from one non-zero code to another counts as a new press and sends no
        // release for the old code.
        if (buttonState != prevButtonState) {
            byte previousButton = prevButtonState;
            prevButtonState = buttonState;
            onButtonStateChanged(previousButton, buttonState);
        }
    }

    // ========================================================================
    // Event handlers
    // ========================================================================

    private void onHookStateChanged(byte previousHook, byte currentHook) {
        AudioSettings settings = Globals.AUDIO_VIDEO_SETTING;
        boolean hookEnabled            = settings != null && settings.isTiproHookEnabled();
        boolean hookTerminationEnabled = settings != null && settings.isTiproHookTerminationEnabled();

        if (!hookEnabled && !hookTerminationEnabled) {
            return;
        }

        // Hook values other than 0x00 and 0x01 are ignored.
        if (currentHook == (byte) 0x01) {
            logger.warn("TIPRO: Handset OFF-HOOK (picked up)");
            if (hookEnabled) {
                eventDispatcher.execute(() -> TiproAudioRouter.onHookChanged(true));
            }
        } else if (currentHook == (byte) 0x00) {
            logger.warn("TIPRO: Handset ON-HOOK (hung up)");
            // The call is terminated before audio is rerouted for on-hook. Both steps run in one
            // dispatcher task, so nothing can run between them.
            eventDispatcher.execute(() -> {
                if (hookTerminationEnabled) {
                    new TerminateCallOperation().run();
                }
                if (hookEnabled) {
                    TiproAudioRouter.onHookChanged(false);
                }
            });
        }
    }

    private void onButtonStateChanged(byte previousButton, byte currentButton) {
        // A zero code releases both gong and PTT, whatever code was pressed. previousButton is not
        // used for releases.
        if (currentButton == 0) {
            if (gongActive) {
                gongActive = false;
                logger.warn("TIPRO: Gong released");
                eventDispatcher.execute(() -> Globals.GONG_CONTROLLER.onGongReleased());
            }
            if (pttActive) {
                pttActive = false;
                logger.warn("TIPRO: PTT released");
                eventDispatcher.execute(() -> Globals.GONG_CONTROLLER.onPttReleased());
            }
            return;
        }

        logger.warn("TIPRO: Button 0x{} pressed", String.format("%02X", currentButton & 0xFF));
        lastPressMs = System.currentTimeMillis();

        switch (currentButton & 0xFF) {

            // PTT keys
            case 0x01:
            case 0x02:
            case 0x04:
            case 0x10:
            case 0x20:
            case 0x40:
                pttActive = true;
                eventDispatcher.execute(() -> Globals.GONG_CONTROLLER.onPttPressed());
                break;

            // Gong keys (only when gong is enabled or no settings are loaded)
            case 0x05:
            case 0x50:
                // If no settings are loaded, gong is allowed. It is skipped only when settings
                // exist and gong is disabled.
                if (Globals.AUDIO_VIDEO_SETTING != null && !Globals.AUDIO_VIDEO_SETTING.isGongEnabled()) {
                    break;
                }
                gongActive = true;
                eventDispatcher.execute(() -> Globals.GONG_CONTROLLER.onGongPressed());
                break;

            // Terminate current call
            case 0x07:
            case 0x70:
                eventDispatcher.execute(new TerminateCallOperation());
                break;

            default:
                logger.debug("TIPRO button not handled: 0x{}", String.format("%02X", currentButton & 0xFF));
                break;
        }
    }

    // ========================================================================
    // Device discovery
    // ========================================================================

    private HidDevice findTiproDevice() {
        try {
            List<HidDevice> candidates = new ArrayList<>();

            for (HidDevice device : hidServices.getAttachedHidDevices()) {
                if (!matchesVendor(device)) {
                    continue;
                }

                if (!enumerationLogged) {
                    logger.warn("TIPRO HID interface: {} (VID=0x{}, PID=0x{}, UsagePage=0x{}, Usage=0x{}, IF#{})",
                        device.getProduct(),
                        String.format("%04X", device.getVendorId()),
                        String.format("%04X", device.getProductId()),
                        String.format("%04X", device.getUsagePage()),
                        String.format("%04X", device.getUsage()),
                        device.getInterfaceNumber());
                }
                candidates.add(device);
            }

            if (!candidates.isEmpty() && !enumerationLogged) {
                logger.warn("TIPRO: found {} HID interfaces, selecting by usage page priority",
                    candidates.size());
                enumerationLogged = true;
            }

            HidDevice best = null;
            int bestPriority = Integer.MAX_VALUE;

            for (HidDevice device : candidates) {
                int priority = usagePagePriority(device.getUsagePage());
                // The comparison is strict, so on a tie the first interface in enumeration order
                // is kept.
                if (priority < bestPriority) {
                    bestPriority = priority;
                    best = device;
                }
            }

            return best;
        } catch (Exception e) {
            logger.warn("Error enumerating HID devices: {}", e.getMessage());
            return null;
        }
    }

    private boolean matchesVendor(HidDevice device) {
        return device.getVendorId() == vendorId;
    }

    /**
     * Lower wins: Telephony 0, vendor-defined pages (0xFF00 and up) 1, any other page 50, Consumer
     * 100, Generic Desktop 101.
     */
    private static int usagePagePriority(int usagePage) {
        if (usagePage == USAGE_PAGE_TELEPHONY) return 0;
        if (usagePage >= 0xFF00) return 1;
        if (usagePage == USAGE_PAGE_CONSUMER) return 100;
        if (usagePage == USAGE_PAGE_GENERIC_DESKTOP) return 101;
        return 50;
    }

    // ========================================================================
    // Keyboard HID sink — suppresses ghost keystrokes
    // ========================================================================

    /**
     * Opens a Raw Input sink for the Tipro keyboard interface and starts a drain thread.
     * Only meaningful on Windows; if the reader fails to start, a warning is logged and
     * no sink is used.
     * <p>The drain thread runs while {@link #running} is set and the sink exists.
     */
    private void startKeyboardSink() {
        // Stopping any previous sink first means each reconnect leaves at most one reader and one
        // drain thread.
        stopKeyboardSink();
        kbdSink = new TiproRawInputReader(vendorId);
        if (!kbdSink.start()) {
            logger.warn("TIPRO: keyboard sink not started (non-Windows or init error)");
            kbdSink = null;
            return;
        }
        logger.warn("TIPRO: keyboard HID sink started (suppressing ghost keystrokes)");
        kbdSinkThread = new Thread(() -> {
            byte[] buf = new byte[8];
            // Stops when the thread is shut down or stopKeyboardSink() clears the sink.
            while (running && kbdSink != null) {
                int n = kbdSink.read(buf, 200);
                if (n < 0) break; // reader stopped externally
                if (n > 0) {
                    // Report contents are dropped. Only the timestamp is kept, for
                    // isRecentTiproKeyboardEvent.
                    lastTiproKbdEventMs = System.currentTimeMillis();
                }
            }
        }, "TiproKbdSink");
        kbdSinkThread.setDaemon(true);
        kbdSinkThread.start();
    }

    private void stopKeyboardSink() {
        if (kbdSink != null) {
            kbdSink.stop();
            kbdSink = null;
        }
        if (kbdSinkThread != null) {
            kbdSinkThread.interrupt();
            kbdSinkThread = null;
        }
    }

    /**
     * running is cleared first so the loops exit. The interrupt cuts short a pending sleep. The
     * dispatcher then gets up to 2 s to drain queued controller events before it is forced down.
     */
    public void stopThread() {
        running = false;
        stopKeyboardSink();
        interrupt();
        eventDispatcher.shutdown();
        try {
            if (!eventDispatcher.awaitTermination(2, TimeUnit.SECONDS)) {
                eventDispatcher.shutdownNow();
            }
        } catch (InterruptedException e) {
            eventDispatcher.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The interrupt flag is restored, so after stopThread every later sleep returns at once. The
     * caller's loop then sees running == false.
     */
    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
