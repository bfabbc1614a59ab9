/*
 * Lets the caller pick a Device subclass by exact controller name and build it around that
 * controller.
 */
package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

/**
 * Creates the device for a JInput controller whose name equals getDeviceName().
 */
public interface DeviceFactory {

	String getDeviceName();

	Device createDevice(Controller controller);
}
