/*
 * Callback for the moment a window controller's window closes.
 */
package norvivex.dc.window;

/**
 * Told when a window controller's window is being closed.
 */
public interface CloseListener {

    void onClose(WindowController windowController);
}
