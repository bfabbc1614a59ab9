/*
 * Listens for the license_error notification and marks the licence invalid on the service. This
 * happens whatever form the notification takes and whoever sent it, and all other types are
 * ignored.
 */
package norvivex.service;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.server_notifications.ServerNotificationListener;

/**
 * Ends the session when the server reports that its licence does not cover this console
 * ({@value #LICENSE_ERROR} notification).
 */
public class LicenseErrorListener implements ServerNotificationListener {
    private static final Logger logger = LoggerFactory.getLogger(LicenseErrorListener.class.getName());

    public static final String LICENSE_ERROR = "license_error";

    @Override
    public void onServerNotificationReceived(String type, HashMap<String, String> config, int actorId) {
        if (LICENSE_ERROR.equals(type)) {
            // Logs the configs map as it was received.
            logger.error("Licence error from the server: {}", config);
            // Only the flag is set here. The listener does nothing else.
            Globals.SERVICE.setLicenseValid(false);
        }
    }

    @Override
    public void onServerNotificationReceived(String type, byte[] data, int actorId) {
        // Handled the same way as the config form. The payload is neither read nor logged.
        if (LICENSE_ERROR.equals(type)) {
            logger.error("Licence error from the server");
            Globals.SERVICE.setLicenseValid(false);
        }
    }
}
