/*
 * Forwards a gong press from the USB device to the shared gong controller, logging it; any
 * exception from the controller is logged as a warning and not rethrown.
 */
package norvivex.dc.common.operations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;

public class GongStartOperation implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(GongStartOperation.class);

    @Override
    public void run() {
        logger.info("Gong triggered via USB device");
        try {
            Globals.GONG_CONTROLLER.onGongPressed();
        } catch (Exception e) {
            logger.warn("Failed to start gong: {}", e.getMessage());
        }
    }
}
