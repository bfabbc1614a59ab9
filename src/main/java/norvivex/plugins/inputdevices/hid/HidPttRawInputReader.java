package norvivex.plugins.inputdevices.hid;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows Raw Input reader driven by JNA.
 *
 * <p>The OS delivers {@code WM_INPUT} messages to a registered window, which
 * the reader decodes into a {@code RAWINPUT} header and the HID report bytes
 * underneath it. No exclusive open of the device is required.
 *
 * <p>Profiles are matched at runtime against the device interface path
 * returned by {@code GetRawInputDeviceInfoW(RIDI_DEVICENAME)} so that only
 * the registered VID/PID pairs are forwarded to the {@link Listener}.
 *
 * <p>The pump runs on a single daemon thread with a hidden message-only
 * window. {@link #start()} waits up to three seconds for the registration
 * so callers know whether Raw Input is available on this platform.
 */
public class HidPttRawInputReader {

    private static final Logger logger = LoggerFactory.getLogger(HidPttRawInputReader.class);

    /** WM_INPUT message id. */
    private static final int WM_INPUT = 0x00FF;
    /** WM_QUIT message id, posted from {@link #stop()} to break the pump. */
    private static final int WM_QUIT = 0x0012;

    /** RIDEV_INPUTSINK — receive WM_INPUT even when the window isn't focused. */
    private static final int RIDEV_INPUTSINK = 0x00000100;

    /** GetRawInputData: read the data buffer (vs. RID_HEADER for header-only). */
    private static final int RID_INPUT = 0x10000003;
    /** RIM_TYPEHID: the device is an arbitrary HID (not mouse / keyboard). */
    private static final int RIM_TYPEHID = 2;
    /** GetRawInputDeviceInfoW: retrieve the device interface path. */
    private static final int RIDI_DEVICENAME = 0x20000007;

    /**
     * Size of {@code RAWINPUTHEADER}: the {@code dwType} and {@code dwSize}
     * DWORDs followed by the {@code hDevice} HANDLE and the {@code wParam}
     * WPARAM.
     */
    private static final int HEADER_SIZE = 8 + Native.POINTER_SIZE * 2;

    /**
     * Byte offset of the {@code hDevice} HANDLE inside {@code RAWINPUTHEADER},
     * right after the {@code dwType} and {@code dwSize} DWORDs.
     */
    private static final int HEADER_HDEVICE_OFFSET = 8;

    private final List<HidPttDeviceProfile> profiles;
    private final Listener listener;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread pumpThread;
    /**
     * Volatile because the pump thread writes it and stop() reads it from the caller's thread.
     */
    private volatile WinDef.HWND msgWindow;

    public interface Listener {
        /**
         * Invoked when a report arrives from a registered profile's device.
         *
         * @param profile the matching profile
         * @param data raw report bytes
         * @param length valid byte count in {@code data}
         */
        void onReport(HidPttDeviceProfile profile, byte[] data, int length);
    }

    /** {@code RAWINPUTDEVICE} field layout — see WinUser header. */
    public static class RAWINPUTDEVICE extends Structure {
        public short usUsagePage;
        public short usUsage;
        public int dwFlags;
        public Pointer hwndTarget;

        @Override
        protected List<String> getFieldOrder() {
            // Must follow the native RAWINPUTDEVICE layout; JNA lays fields out in this order.
            return Arrays.asList("usUsagePage", "usUsage", "dwFlags", "hwndTarget");
        }
    }

    /** Subset of {@code user32.dll} we need. */
    interface RawInputApi extends StdCallLibrary {
        /**
         * With these options, names such as GetMessage and GetRawInputDeviceInfo bind to their
         * wide-character entry points. As a result, device-name sizes come back in UTF-16
         * characters.
         */
        RawInputApi INSTANCE = Native.load("user32", RawInputApi.class, W32APIOptions.DEFAULT_OPTIONS);

        WinDef.HWND CreateWindowExW(
                int dwExStyle,
                String lpClassName,
                String lpWindowName,
                int dwStyle,
                int x, int y, int nWidth, int nHeight,
                WinDef.HWND hWndParent,
                Pointer hMenu,
                Pointer hInstance,
                Pointer lpParam);

        boolean DestroyWindow(WinDef.HWND hWnd);

        boolean RegisterRawInputDevices(RAWINPUTDEVICE[] pRawInputDevices, int uiNumDevices, int cbSize);

        boolean GetMessage(WinUser.MSG lpMsg, WinDef.HWND hWnd, int wMsgFilterMin, int wMsgFilterMax);

        boolean DispatchMessage(WinUser.MSG lpmsg);

        boolean PostMessage(WinDef.HWND hWnd, int msg, Pointer wParam, Pointer lParam);

        /**
         * Two-call idiom: first with {@code pData = null} to obtain the
         * required size via {@code *pcbSize}, then again with a real buffer.
         */
        int GetRawInputData(Pointer hRawInput, int uiCommand, Memory pData, IntByReference pcbSize, int cbSizeHeader);

        /** Two-call idiom similar to {@link #GetRawInputData}. */
        int GetRawInputDeviceInfo(Pointer hDevice, int uiCommand, Memory pData, IntByReference pcbSize);
    }

    public HidPttRawInputReader(List<HidPttDeviceProfile> profiles, Listener listener) {
        this.profiles = profiles;
        this.listener = listener;
    }

    /**
     * Spins up the message-pump thread and registers the window. Returns
     * whether the registration succeeded within three seconds.
     */
    public boolean start() {
        if (!Platform.isWindows()) {
            logger.warn("HidPttRawInputReader: skipped — not running on Windows");
            return false;
        }
        if (profiles.isEmpty()) {
            logger.warn("HidPttRawInputReader: no profiles, not starting");
            return false;
        }
        // Set before the thread starts; otherwise the pump loop could see false and exit at once.
        running.set(true);
        CountDownLatch ready = new CountDownLatch(1);
        AtomicBoolean success = new AtomicBoolean(false);
        pumpThread = new Thread(() -> runPump(ready, success), "HidPttRawInput");
        pumpThread.setDaemon(true);
        pumpThread.start();
        try {
            // A timeout returns whatever the pump has set so far, which is false if registration
            // has not finished.
            ready.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return success.get();
    }

    /** Posts WM_QUIT to break GetMessage and waits for the thread to finish. */
    public void stop() {
        // Cleared first so the loop exits on its next message even if the posted WM_QUIT is not
        // the next one read.
        running.set(false);
        WinDef.HWND w = msgWindow;
        if (w != null) {
            RawInputApi.INSTANCE.PostMessage(w, WM_QUIT, null, null);
        }
        if (pumpThread != null) {
            try {
                // Bounded wait: stop() returns after two seconds even if the pump is still
                // running.
                pumpThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Every early exit must count down the latch, or start() blocks for the full three seconds.
     */
    private void runPump(CountDownLatch ready, AtomicBoolean success) {
        // HWND_MESSAGE parent creates a message-only window
        WinDef.HWND hwndMessage = new WinDef.HWND(Pointer.createConstant(-3L));
        // The window is created on the pump thread because its messages are queued to the owning
        // thread, and only that thread's GetMessage sees them.
        msgWindow = RawInputApi.INSTANCE.CreateWindowExW(
                0, "STATIC", "HidPttRawInput",
                0, 0, 0, 0, 0,
                hwndMessage, null, null, null);
        if (msgWindow == null) {
            logger.warn("HidPttRawInputReader: CreateWindowEx failed");
            ready.countDown();
            return;
        }

        // Built after the window exists because every entry targets msgWindow.
        RAWINPUTDEVICE[] devices = buildRegistrationArray();
        if (devices.length == 0) {
            logger.warn("HidPttRawInputReader: no usable (UsagePage, Usage) entries");
            RawInputApi.INSTANCE.DestroyWindow(msgWindow);
            ready.countDown();
            return;
        }

        // cbSize is the size of one entry; the array comes from Structure.toArray, so entries are
        // contiguous as the API requires.
        if (!RawInputApi.INSTANCE.RegisterRawInputDevices(devices, devices.length, devices[0].size())) {
            logger.warn("HidPttRawInputReader: RegisterRawInputDevices failed");
            RawInputApi.INSTANCE.DestroyWindow(msgWindow);
            ready.countDown();
            return;
        }

        // Set before the countdown so start() reads true once await returns.
        success.set(true);
        ready.countDown();
        logger.warn("HidPttRawInputReader: started, listening on {} usage-page/usage combination(s)", devices.length);

        WinUser.MSG msg = new WinUser.MSG();
        // The message filter is msgWindow, so only this window's messages are pumped.
        while (running.get() && RawInputApi.INSTANCE.GetMessage(msg, msgWindow, 0, 0)) {
            if (msg.message == WM_INPUT) {
                // Caught so one malformed report does not end the pump thread.
                try {
                    processRawInput(msg.lParam);
                } catch (Exception e) {
                    logger.warn("HidPttRawInputReader: error processing WM_INPUT: {}", e.getMessage());
                }
            }
            RawInputApi.INSTANCE.DispatchMessage(msg);
        }
        RawInputApi.INSTANCE.DestroyWindow(msgWindow);
        logger.warn("HidPttRawInputReader: stopped");
    }

    /**
     * Two passes: the first counts distinct usage-page/usage pairs to size the contiguous array.
     * Profiles using ANY_USAGE_PAGE or ANY_USAGE are not registered; they still match by VID/PID
     * when another registration delivers their reports.
     */
    private RAWINPUTDEVICE[] buildRegistrationArray() {
        Set<Long> seen = new HashSet<>();
        int count = 0;
        for (HidPttDeviceProfile p : profiles) {
            if (p.preferredUsagePage() == HidPttDeviceProfile.ANY_USAGE_PAGE
                    || p.usage() == HidPttDeviceProfile.ANY_USAGE) {
                continue;
            }
            // Packs the page above the 16-bit usage; for example, page 0x0001 with usage 0x0005
            // gives key 0x10005.
            long key = ((long) p.preferredUsagePage() << 16) | (p.usage() & 0xFFFFL);
            if (seen.add(key)) count++;
        }
        if (count == 0) return new RAWINPUTDEVICE[0];

        RAWINPUTDEVICE[] arr = (RAWINPUTDEVICE[]) new RAWINPUTDEVICE().toArray(count);
        seen.clear();
        int idx = 0;
        for (HidPttDeviceProfile p : profiles) {
            if (p.preferredUsagePage() == HidPttDeviceProfile.ANY_USAGE_PAGE
                    || p.usage() == HidPttDeviceProfile.ANY_USAGE) {
                continue;
            }
            long key = ((long) p.preferredUsagePage() << 16) | (p.usage() & 0xFFFFL);
            if (!seen.add(key)) continue;
            // The casts keep the low 16 bits, so pages above 0x7FFF still reach the API bit-exact.
            arr[idx].usUsagePage = (short) p.preferredUsagePage();
            arr[idx].usUsage = (short) p.usage();
            // INPUTSINK lets the hidden window receive input while another application has focus;
            // it requires the non-null hwndTarget set next.
            arr[idx].dwFlags = RIDEV_INPUTSINK;
            arr[idx].hwndTarget = msgWindow.getPointer();
            idx++;
        }
        return arr;
    }

    private void processRawInput(WinDef.LPARAM lParam) {
        // lParam of WM_INPUT is the HRAWINPUT handle.
        Pointer hRawInput = Pointer.createConstant(lParam.longValue());

        IntByReference cbSize = new IntByReference(0);
        // This first call only reports the needed size. HEADER_SIZE must equal the native
        // RAWINPUTHEADER size: 16 bytes on 32-bit and 24 bytes on 64-bit.
        RawInputApi.INSTANCE.GetRawInputData(hRawInput, RID_INPUT, null, cbSize, HEADER_SIZE);
        int dataSize = cbSize.getValue();
        // Caps the allocation at 4096 bytes per message.
        if (dataSize <= 0 || dataSize > 4096) return;

        Memory buf = new Memory(dataSize);
        cbSize.setValue(dataSize);
        int bytesRead = RawInputApi.INSTANCE.GetRawInputData(hRawInput, RID_INPUT, buf, cbSize, HEADER_SIZE);
        if (bytesRead <= 0) return;

        int dwType = buf.getInt(0);
        // Keyboard and mouse input is ignored; only RIM_TYPEHID carries a RAWHID block.
        if (dwType != RIM_TYPEHID) return;

        // hDevice in the header at HEADER_HDEVICE_OFFSET (after dwType and dwSize)
        long hDevNative = (Native.POINTER_SIZE == 8)
                ? buf.getLong(HEADER_HDEVICE_OFFSET)
                : ((long) buf.getInt(HEADER_HDEVICE_OFFSET)) & 0xFFFFFFFFL;
        // hDevice is read as 8 bytes on 64-bit and as 4 zero-extended bytes on 32-bit.
        HidPttDeviceProfile profile = matchProfile(Pointer.createConstant(hDevNative));
        if (profile == null) return;

        // immediately after the header: RAWHID data { DWORD dwSizeHid; DWORD dwCount; BYTE data[...] }
        int dwSizeHid = buf.getInt(HEADER_SIZE);
        int dwCount = buf.getInt(HEADER_SIZE + 4);
        // At most 16 reports per message are processed.
        if (dwSizeHid < 1 || dwCount <= 0 || dwCount > 16) return;

        for (int i = 0; i < dwCount; i++) {
            // Reports are packed back to back; for example, on 64-bit with dwSizeHid 4, report 1
            // starts at 24 + 8 + 4 = 36.
            int offset = HEADER_SIZE + 8 + i * dwSizeHid;
            // Reports are truncated to 32 bytes, so a buttonByteIndex of 32 or more never matches.
            int readLen = Math.min(dwSizeHid, 32);
            // A fresh array per report, so the listener may keep it.
            byte[] data = new byte[readLen];
            buf.read(offset, data, 0, readLen);
            listener.onReport(profile, data, readLen);
        }
    }

    /**
     * Returns the first profile in list order whose VID (and PID, unless ANY_PRODUCT_ID) appears
     * in the device path, or null.
     */
    private HidPttDeviceProfile matchProfile(Pointer hDevice) {
        IntByReference size = new IntByReference(0);
        RawInputApi.INSTANCE.GetRawInputDeviceInfo(hDevice, RIDI_DEVICENAME, null, size);
        // The size is in characters, hence the buffer of chars * 2 bytes; names over 512
        // characters are rejected.
        int chars = size.getValue();
        if (chars <= 0 || chars > 512) return null;

        Memory nameBuf = new Memory(chars * 2L);
        IntByReference size2 = new IntByReference(chars);
        if (RawInputApi.INSTANCE.GetRawInputDeviceInfo(hDevice, RIDI_DEVICENAME, nameBuf, size2) <= 0) {
            return null;
        }
        // Lowercased because the tags use lowercase hex; for example, VID 0x22B6 becomes
        // "vid_22b6".
        String path = nameBuf.getWideString(0).toLowerCase(Locale.ROOT);

        for (HidPttDeviceProfile p : profiles) {
            String vidTag = String.format("vid_%04x", p.vendorId());
            if (!path.contains(vidTag)) continue;
            if (p.productId() != HidPttDeviceProfile.ANY_PRODUCT_ID) {
                String pidTag = String.format("pid_%04x", p.productId());
                if (!path.contains(pidTag)) continue;
            }
            return p;
        }
        return null;
    }
}
