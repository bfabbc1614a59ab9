/*
 * A Runnable that asks the emergency plugin to raise an emergency when the device button is
 * pressed.
 */
package norvivex.dc.common.operations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.plugins.emergency.EmergencyPlugin;

/**
 * Raises an emergency (alarm) from a device button, as the emergency button does.
 */
public class TriggerAlarmOperation implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(TriggerAlarmOperation.class);

    @Override
    public void run() {
        logger.info("Alarm triggered via USB device");
        try {
            EmergencyPlugin emergencyPlugin = Globals.SERVICE.getPluginManager().getPlugin(EmergencyPlugin.class);
            // Without the emergency plugin, the press is only logged above and nothing else
            // happens.
            if (emergencyPlugin != null) {
                emergencyPlugin.makeEmergency();
            }
        } catch (Exception e) {
            // Any failure, including one inside makeEmergency, is logged with its message and
            // never leaves run.
            logger.warn("Failed to trigger alarm: {}", e.getMessage());
        }
    }
}
