/*
 * Implemented per watched user; SensorCheckService calls it with the user object from the latest
 * reload.
 */
package norvivex.plugins.lwp.sensor;

import norvivex.plugins.lwp.user.LwpUser;

public interface SensorCheckServiceListener {

    /**
     * The user's last sensor check time changed, typically because the device finished a check.
     */
    void onSensorCheckUpdated(LwpUser lwpUser);
}
