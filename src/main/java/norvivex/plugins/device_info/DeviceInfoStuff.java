/*
 * Holds the device info dialog's resource bundle, loaded once for the application locale when the
 * class is first used.
 */
package norvivex.plugins.device_info;

import java.util.ResourceBundle;

import norvivex.Globals;

/**
 * Texts of the device info dialog.
 */
public final class DeviceInfoStuff {

    public static final ResourceBundle RESOURCE_BUNDLE =
            ResourceBundle.getBundle(DeviceInfoStuff.class.getName(), Globals.getLocale());

    private DeviceInfoStuff() {
    }
}
