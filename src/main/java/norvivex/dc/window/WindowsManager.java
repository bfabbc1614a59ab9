/*
 * Tracks open window controllers in the order they were shown and routes every close through
 * closeWindow, which runs beforeClose and then closes the stage. show may be called again for an
 * open controller; it then reapplies always-on-top and the show hooks without adding a second
 * close handler. closeWindow moves itself onto the FX thread, while show does no such check.
 */
package norvivex.dc.window;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.stage.WindowEvent;

/**
 * Keeps the open windows of the application. Showing and closing go through here so that the
 * controllers' show and close hooks run; several windows may share an id.
 */
public class WindowsManager {

    private final List<WindowController> windows = new ArrayList<>();

    public void show(WindowController controller) {
        NorvivexWindow window = controller.getWindow();
        // The membership check keeps repeated shows from adding a second close handler.
        if (!windows.contains(controller)) {
            windows.add(controller);
            // The window's close button goes through closeWindow, so beforeClose runs.
            window.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
                // Consuming the request stops the stage from closing by itself; closeWindow closes
                // it after beforeClose has run.
                event.consume();
                closeWindow(controller);
            });
        }
        controller.beforeShow();
        window.setAlwaysOnTop(controller.isAlwaysOnTop());
        window.show();
        window.toFront();
        controller.afterShow();
    }

    /**
     * The first open window with the id, or null.
     */
    public WindowController getWindowById(String id) {
        for (WindowController controller : windows) {
            if (controller.getId().equals(id)) {
                return controller;
            }
        }
        return null;
    }

    /**
     * May be called from service threads (e.g. a connection state change); the window is closed on
     * the JavaFX thread.
     */
    public void closeWindow(WindowController controller) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> closeWindow(controller));
            return;
        }
        // Removing first makes any later close call a no-op, so beforeClose runs at most once per
        // show.
        if (!windows.remove(controller)) {
            return;
        }
        controller.beforeClose();
        controller.getWindow().close();
    }

    public void closeWindowsById(String id) {
        closeAll(controller -> controller.getId().equals(id));
    }

    public void closeWindowsByIdPrefix(String prefix) {
        closeAll(controller -> controller.getId().startsWith(prefix));
    }

    public void closeAllWindows() {
        closeAll(controller -> true);
    }

    private void closeAll(Predicate<WindowController> filter) {
        // Iterates a copy because closeWindow removes from the list. Off the FX thread, the filter
        // is tested now and the closes run later.
        for (WindowController controller : new ArrayList<>(windows)) {
            if (filter.test(controller)) {
                closeWindow(controller);
            }
        }
    }
}
