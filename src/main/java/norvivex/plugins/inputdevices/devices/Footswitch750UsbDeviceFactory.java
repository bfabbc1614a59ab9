/*
 * Factory that reports the footswitch's display name and wraps each given controller in a new
 * footswitch device.
 */
package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

public class Footswitch750UsbDeviceFactory implements DeviceFactory {

	@Override
	public String getDeviceName() {
		return Footswitch750UsbDevice.NAME;
	}

	@Override
	public Device createDevice(Controller controller) {
		return new Footswitch750UsbDevice(controller);
	}

}
