/*
 * Factory that pairs the TM3-LS-USB V2 name with a new device for each controller, reaching the
 * package-private device class from the same package.
 */
package norvivex.plugins.inputdevices.devices.imtradex;

import net.java.games.input.Controller;

import norvivex.plugins.inputdevices.devices.Device;
import norvivex.plugins.inputdevices.devices.DeviceFactory;

public class Tm3LsUsbV2DeviceFactory implements DeviceFactory {

	@Override
	public String getDeviceName() {
		return Tm3LsUsbV2Device.NAME;
	}

	@Override
	public Device createDevice(Controller controller) {
		return new Tm3LsUsbV2Device(controller);
	}

}
