/*
 * Forwards a gong release from the USB device to the shared gong controller, logging it; any
 * exception from the controller is logged as a warning and not rethrown.
 */
package norvivex.dc.common.operations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;

public class GongStopOperation implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(GongStopOperation.class);

    @Override
    public void run() {
        logger.info("Gong released via USB device");
        try {
            Globals.GONG_CONTROLLER.onGongReleased();
        } catch (Exception e) {
            logger.warn("Failed to stop gong: {}", e.getMessage());
        }
    }
}
