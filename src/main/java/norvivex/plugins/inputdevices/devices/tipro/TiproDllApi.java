/*
 * Wraps the TIPRO HID DLL behind the available flag. init() loads the library through JNA once,
 * calls its Init and records whether that succeeded. Every other call reaches the DLL only while
 * the flag is set; otherwise reads answer -1, the device count 0 and the boolean calls false, so
 * callers can poll without checking the platform. close() calls the DLL's Close and clears the
 * flag, and a later init() reuses the already loaded library.
 */
package norvivex.plugins.inputdevices.devices.tipro;

import com.sun.jna.Callback;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.win32.StdCallLibrary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TIPRO vendor DLL (Windows only) through JNA. Outside Windows, or without the DLL,
 * init() returns false and every read returns -1.
 */
public class TiproDllApi {

    private static final Logger logger = LoggerFactory.getLogger(TiproDllApi.class);

    /**
     * JNA maps this base name to TiproHid.dll on Windows.
     */
    private static final String DLL_NAME = "TiproHid";

    /** Telephony key callback of the DLL: device, usage page, link usage, usage, pressed. */
    public interface TelKeyCallback extends Callback {
        int invoke(int nID, int nUsagePage, int nLinkUsage, int nUsage, int bPressed);
    }

    /**
     * StdCallLibrary makes JNA use the stdcall convention. The method names must match the DLL's
     * exported names exactly.
     */
    interface Dll extends StdCallLibrary {
        int Init();
        void Close();
        int DetectTelephonyDevices();
        int GetNumTelDevices();
        int RegisterTelephonyCallbacks(int device, TelKeyCallback callback);
        void StopTelephonyCallbacks(int device);
        int GetHookState();
        int GetSbxKeyState(int key);
        int GetHandsetPtt();
    }

    private Dll dll;
    /**
     * Volatile so a polling thread sees close() at once. It is set only by init() and close().
     */
    private volatile boolean available;

    public boolean isAvailable() {
        return available;
    }

    public boolean init() {
        if (!Platform.isWindows()) {
            return false;
        }
        try {
            if (dll == null) {
                dll = Native.load(DLL_NAME, Dll.class);
            }
            // The DLL's Init reports success with any non-zero value.
            available = dll.Init() != 0;
        } catch (Throwable e) {
            logger.warn("TIPRO DLL not loaded: {}", e.getMessage());
            available = false;
        }
        return available;
    }

    public void close() {
        if (available) {
            // Skipped when init never succeeded, so dll may still be null here.
            dll.Close();
        }
        available = false;
    }

    public boolean detectTelephonyDevices() {
        return available && dll.DetectTelephonyDevices() != 0;
    }

    public int getNumTelDevices() {
        return available ? dll.GetNumTelDevices() : 0;
    }

    public boolean registerTelephonyCallbacks(int device, TelKeyCallback callback) {
        return available && dll.RegisterTelephonyCallbacks(device, callback) != 0;
    }

    public void stopTelephonyCallbacks(int device) {
        if (available) {
            dll.StopTelephonyCallbacks(device);
        }
    }

    public int getHookState() {
        return available ? dll.GetHookState() : -1;
    }

    public int getSbxKeyState(int key) {
        return available ? dll.GetSbxKeyState(key) : -1;
    }

    public int getHandsetPtt() {
        return available ? dll.GetHandsetPtt() : -1;
    }
}
