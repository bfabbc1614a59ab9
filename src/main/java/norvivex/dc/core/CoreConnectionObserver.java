/*
 * Reacts to changes in the service's connection state by asking the application to show either the
 * main window or the login screen. Errors are only logged and leave the window as it is.
 */
package norvivex.dc.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.service.NorvivexService;

/**
 * Switches the application window with the connection: the main window once connected, the login
 * screen once disconnected.
 */
public class CoreConnectionObserver implements NorvivexService.ConnectionObserver {
    private static final Logger logger = LoggerFactory.getLogger(CoreConnectionObserver.class.getName());

    private final NorvivexDC app;

    public CoreConnectionObserver(NorvivexDC app) {
        this.app = app;
    }

    @Override
    public void onConnectionStateChanged(int state) {
        // Any state other than these two leaves the current window unchanged.
        if (state == NorvivexService.STATE_CONNECTED) {
            app.displayMainWindow();
        } else if (state == NorvivexService.STATE_DISCONNECTED) {
            app.displayLogin();
        }
    }

    @Override
    public void onError(int errorCode, String errorData) {
        logger.warn("Connection error {}: {}", errorCode, errorData);
    }
}
