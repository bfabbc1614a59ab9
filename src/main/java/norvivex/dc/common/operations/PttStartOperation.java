/*
 * A Runnable that passes a PTT press from the USB device to the global gong controller and logs
 * the press.
 */
package norvivex.dc.common.operations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;

public class PttStartOperation implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(PttStartOperation.class);

    @Override
    public void run() {
        logger.info("PTT pressed via USB device");
        try {
            Globals.GONG_CONTROLLER.onPttPressed();
        } catch (Exception e) {
            // Only the message is logged, not the stack trace, and the exception never leaves run.
            logger.warn("Failed to start PTT: {}", e.getMessage());
        }
    }
}
