/*
 * Geometry helper for placing a box over a window.
 */
package norvivex.dc.window;

import javafx.geometry.Point2D;
import javafx.stage.Window;

public final class WindowUtil {

    private WindowUtil() {
    }

    /**
     * Top-left position that centres a width x height box over the window.
     */
    public static Point2D getCenter(Window window, double width, double height) {
        // For a window at x 100 that is 800 wide, a 200 wide box gets x 100 + 300 = 400. A box
        // wider than the window gets a position left of the window.
        return new Point2D(
                window.getX() + (window.getWidth() - width) / 2,
                window.getY() + (window.getHeight() - height) / 2);
    }
}
