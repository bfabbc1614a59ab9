/*
 * Animates a JavaFX window from its current position and size to a target over 250 ms with a
 * spline easing, keeping each frame inside the work area of one monitor. The constructor snapshots
 * the start geometry, obtains a native window handle, and computes that work area once by asking
 * Win32 for the nearest monitor and converting its physical rectangle to JavaFX logical
 * coordinates. interpolate then blends, rounds and clamps every frame and skips the setter calls
 * when the rounded geometry has not changed.
 */
package norvivex.ui.utils;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.collections.ObservableList;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.util.Duration;

import norvivex.kotlin.CommonUtilsKt;

public class WindowResizeTransition extends Transition {

    private final double oldW;
    private final double oldH;
    private final double targetW;
    private final double targetHDelta;

    private final double oldX;
    private final double oldY;
    private final double targetX;
    private final double targetYDelta;

    private final Window fxWin;
    private final WinDef.HWND hWnd;

    private WinDef.RECT work;

    // кеш последней установки, чтобы не дёргать окно лишний раз
    private int lastX = Integer.MIN_VALUE;
    private int lastY = Integer.MIN_VALUE;
    private int lastW = Integer.MIN_VALUE;
    private int lastH = Integer.MIN_VALUE;

    /**
     * This form keeps the current position as the target, so only the size animates.
     */
    public WindowResizeTransition(Window win, double targetW, double targetH) {
        this(win, targetW, targetH, win.getX(), win.getY());
    }

    public WindowResizeTransition(Window win, double targetW, double targetH, double targetX, double targetY) {
        super(CommonUtilsKt.getMonitorRate(win.getScene()));
        this.fxWin = win;

        this.oldX = win.getX();
        this.oldY = win.getY();
        this.targetX = targetX;
        this.targetYDelta = targetY - oldY;

        this.oldW = win.getWidth();
        this.oldH = win.getHeight();
        this.targetW = targetW;
        this.targetHDelta = targetH - oldH;

        hWnd = new WinDef.HWND(new Pointer(CommonUtilsKt.getPointer(win.getScene())));

        setCycleDuration(Duration.millis(250));
        Interpolator interpolator = Interpolator.SPLINE(1.0, 0.0, 0.11, 1.0);
        setInterpolator(interpolator);

        // сразу определяем рабочую область текущего монитора
        WinUser.MONITORINFO mi = getCurrentMonitorInfo(hWnd);
        // The work area is taken once here and never refreshed, so every frame clamps to the
        // monitor nearest the window at construction.
        this.work = toLogical(mi, win);
    }

    @Override
    protected void interpolate(double frac) {
        double curX = oldX + (targetX - oldX) * frac;
        double curY = oldY + (targetYDelta) * frac;
        double curW = oldW + (targetW - oldW) * frac;
        double curH = oldH + (targetHDelta) * frac;

        int x = (int) Math.round(curX);
        int y = (int) Math.round(curY);
        int w = Math.max(1, (int) Math.round(curW));
        int h = Math.max(1, (int) Math.round(curH));

        int workW = work.right - work.left;
        int workH = work.bottom - work.top;

        // Size is clamped before position, so after the left/top and right/bottom pushes the
        // window fits: with work 0..1920, x 1800 and w 300, x becomes 1620.
        if (w > workW) {
            w = workW;
        }
        if (h > workH) {
            h = workH;
        }

        if (x < work.left) {
            x = work.left;
        }
        if (y < work.top) {
            y = work.top;
        }
        if (x + w > work.right) {
            x = work.right - w;
        }
        if (y + h > work.bottom) {
            y = work.bottom - h;
        }

        // frac is compared with a tolerance instead of exactly 1.0; the MIN_VALUE starting cache
        // guarantees the first frame is applied too.
        final boolean last = frac >= 0.999_999_999;
        if (!last) {
            // последний кадр — всегда применяем (важно для clamp/multi-monitor)
            // иначе применяем только если реально изменилось
            if (x == lastX && y == lastY && w == lastW && h == lastH) {
                return;
            }
        } else {
            fxWin.setX(x);
            fxWin.setY(y);
            fxWin.setWidth(w);
            fxWin.setHeight(h);

            lastX = x;
            lastY = y;
            lastW = w;
            lastH = h;
            return;
        }
        // Применяем
        fxWin.setX(x);
        fxWin.setY(y);
        fxWin.setWidth(w);
        fxWin.setHeight(h);

        // сохраняем
        lastX = x;
        lastY = y;
        lastW = w;
        lastH = h;
    }

    // rcWork is in physical pixels while window coordinates are logical, so the work area is
    // mapped onto the JavaFX screen under the window centre.
    private static WinDef.RECT toLogical(WinUser.MONITORINFO mi, Window win) {
        // A 1x1 rectangle at the window centre picks the screen under that point; if none matches,
        // the primary screen is used.
        ObservableList<Screen> screens = Screen.getScreensForRectangle(
                win.getX() + win.getWidth() / 2, win.getY() + win.getHeight() / 2, 1, 1);
        Screen s = screens.isEmpty() ? Screen.getPrimary() : screens.get(0);
        Rectangle2D b = s.getBounds();
        double sx = s.getOutputScaleX();
        double sy = s.getOutputScaleY();
        WinDef.RECT r = new WinDef.RECT();
        // Work-area offsets from the monitor origin are divided by the output scale and added to
        // the screen's logical origin, with ceil on left/top and floor on right/bottom so rounding
        // goes inward; at scale 1.5, screen top 0 and a work bottom 2100 physical pixels below the
        // monitor top, bottom becomes 1400.
        r.left = (int) Math.ceil(b.getMinX() + (mi.rcWork.left - mi.rcMonitor.left) / sx);
        r.top = (int) Math.ceil(b.getMinY() + (mi.rcWork.top - mi.rcMonitor.top) / sy);
        r.right = (int) Math.floor(b.getMinX() + (mi.rcWork.right - mi.rcMonitor.left) / sx);
        r.bottom = (int) Math.floor(b.getMinY() + (mi.rcWork.bottom - mi.rcMonitor.top) / sy);
        return r;
    }

    private static WinUser.MONITORINFO getCurrentMonitorInfo(WinDef.HWND hwnd) {
        // MONITOR_DEFAULTTONEAREST yields a monitor even when the window lies outside all of them.
        WinUser.HMONITOR mon = User32.INSTANCE.MonitorFromWindow(hwnd, WinUser.MONITOR_DEFAULTTONEAREST);
        WinUser.MONITORINFO mi = new WinUser.MONITORINFO();
        // cbSize has to hold the structure size before GetMonitorInfo, as Win32 requires.
        mi.cbSize = mi.size();
        User32.INSTANCE.GetMonitorInfo(mon, mi);
        return mi;
    }
}
