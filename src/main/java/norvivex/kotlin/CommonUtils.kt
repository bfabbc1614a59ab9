/*
 * Holds native window helpers: getPointer reads the native handle of a scene's window through
 * JavaFX toolkit internals, draggMainWindow and refreshWindow send user32 calls to that handle,
 * and getMonitorRate finds the refresh rate of the monitor under the window through AWT.
 */
package norvivex.kotlin

import com.sun.javafx.stage.WindowHelper
import com.sun.javafx.tk.quantum.WindowStage
import com.sun.jna.Native
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.DisplayMode
import java.awt.GraphicsEnvironment
import javafx.scene.Scene
import norvivex.dc.common.OsUtils

/** Frame rate used when the monitor's refresh rate is not known. */
private const val DEFAULT_MONITOR_RATE = 60.0

/**
 * With HTCAPTION as wParam, this message tells Windows that the left button went down on the title
 * bar, which starts its own window-move loop.
 */
private const val WM_NCLBUTTONDOWN = 0xA1
private const val HTCAPTION = 2L

/**
 * RedrawWindow flags, OR-ed together in refreshWindow to 0x0581.
 */
private const val RDW_INVALIDATE = 0x0001
private const val RDW_ALLCHILDREN = 0x0080
private const val RDW_UPDATENOW = 0x0100
private const val RDW_FRAME = 0x0400

/** The one user32 function the drag needs that jna-platform's User32 lacks. */
private interface CaptureUser32 : StdCallLibrary {
    fun ReleaseCapture(): Boolean
}

/**
 * Loaded only on first use, so user32 is never loaded unless draggMainWindow runs its Windows
 * path.
 */
private val captureUser32: CaptureUser32 by lazy {
    Native.load("user32", CaptureUser32::class.java, W32APIOptions.DEFAULT_OPTIONS)
}

/**
 * Native handle of the scene's window (the HWND on Windows), or 0 while the scene has no shown
 * window.
 */
fun getPointer(scene: Scene?): Long {
    val window = scene?.window ?: return 0L
    return try {
        // The safe cast returns 0 when the peer is not a WindowStage, instead of throwing.
        val peer = WindowHelper.getPeer(window) as? WindowStage ?: return 0L
        peer.platformWindow?.nativeWindow ?: 0L
    } catch (e: Throwable) {
        // The toolkit internals are not reachable (e.g. JavaFX on the module path).
        0L
    }
}

/**
 * Starts a native drag of the window by its caption, as if the title bar was pressed. Windows only;
 * elsewhere the window is dragged by its header bar.
 */
fun draggMainWindow(hWnd: WinDef.HWND) {
    // A null pointer inside the HWND means no native window, so nothing is sent.
    if (!OsUtils.isWindows() || hWnd.pointer == null) return
    // The JavaFX window is made to drop its mouse capture first, so that the system move loop
    // receives the mouse.
    captureUser32.ReleaseCapture()
    User32.INSTANCE.SendMessage(hWnd, WM_NCLBUTTONDOWN, WinDef.WPARAM(HTCAPTION), WinDef.LPARAM(0))
}

/**
 * Repaints the native window and its frame, e.g. after it was restored from the task bar. Windows
 * only.
 */
fun refreshWindow(hWnd: WinDef.HWND) {
    if (!OsUtils.isWindows() || hWnd.pointer == null) return
    User32.INSTANCE.RedrawWindow(hWnd, null, null,
        WinDef.DWORD((RDW_FRAME or RDW_INVALIDATE or RDW_UPDATENOW or RDW_ALLCHILDREN).toLong()))
}

/**
 * Refresh rate of the monitor showing the scene's window, used as the frame rate of window
 * animations. Read on Windows; elsewhere, or when unknown, 60.
 */
fun getMonitorRate(scene: Scene?): Double {
    // Outside Windows, or in a headless environment, the refresh rate is never looked up.
    if (!OsUtils.isWindows() || GraphicsEnvironment.isHeadless()) return DEFAULT_MONITOR_RATE
    val window = scene?.window ?: return DEFAULT_MONITOR_RATE
    // The window's centre picks the monitor; for example, a window at x=1920 with width 800 has
    // centerX 2320, which falls on a screen whose bounds start at 1920.
    val centerX = (window.x + window.width / 2).toInt()
    val centerY = (window.y + window.height / 2).toInt()
    val devices = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
    // If no screen contains the centre, the first screen is used, and with no screens at all the
    // default rate is returned.
    val device = devices.firstOrNull { it.defaultConfiguration.bounds.contains(centerX, centerY) }
        ?: devices.firstOrNull()
        ?: return DEFAULT_MONITOR_RATE
    val rate = device.displayMode.refreshRate
    // An unknown rate, reported as REFRESH_RATE_UNKNOWN, also falls back to 60.
    return if (rate == DisplayMode.REFRESH_RATE_UNKNOWN) DEFAULT_MONITOR_RATE else rate.toDouble()
}
