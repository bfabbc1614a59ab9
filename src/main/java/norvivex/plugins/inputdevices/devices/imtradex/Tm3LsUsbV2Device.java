/*
 * PTT device that keeps all behaviour of SimplePttDevice and overrides only the display name.
 */
package norvivex.plugins.inputdevices.devices.imtradex;

import net.java.games.input.Controller;

import norvivex.plugins.inputdevices.devices.SimplePttDevice;

class Tm3LsUsbV2Device extends SimplePttDevice {

	/**
	 * The factory reads this constant as the device name, so both report the same text.
	 */
	protected static final String NAME = "TM3-LS-USB V2";

	public Tm3LsUsbV2Device(Controller controller) {
		super(controller);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
