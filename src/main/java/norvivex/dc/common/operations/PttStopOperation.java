/*
 * A Runnable that passes a PTT release from the USB device to the global gong controller and logs
 * the release.
 */
package norvivex.dc.common.operations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;

public class PttStopOperation implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(PttStopOperation.class);

    @Override
    public void run() {
        logger.info("PTT released via USB device");
        try {
            Globals.GONG_CONTROLLER.onPttReleased();
        } catch (Exception e) {
            // Only the message is logged, not the stack trace, and the exception never leaves run.
            logger.warn("Failed to stop PTT: {}", e.getMessage());
        }
    }
}
