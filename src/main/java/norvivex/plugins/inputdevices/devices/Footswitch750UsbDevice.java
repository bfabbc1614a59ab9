/*
 * Input device for a USB footswitch whose single button "0" drives push-to-talk: a press yields an
 * operation that starts PTT, and a release yields one that stops it.
 */
package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.operations.PttStartOperation;
import norvivex.dc.common.operations.PttStopOperation;

class Footswitch750UsbDevice extends SimplePttDevice {

	private static final Logger logger = LoggerFactory.getLogger(Footswitch750UsbDevice.class.getName());

	protected static final String NAME = "Footswitch 750 USB";

	public Footswitch750UsbDevice(Controller controller) {
		super(controller);
	}

	@Override
	public String getName() {
		return NAME;
	}


	@Override
	public Runnable getOperation(String buttonName, ButtonGesture gesture) {
		// Every lookup is logged at warn level, including those that then throw.
		logger.warn("{} button:{} gesture:{}", NAME, buttonName, gesture);
		// Any other button name, or any other gesture on button "0", throws
		// IllegalArgumentException instead of returning null.
		switch (buttonName) {
			case "0":
				switch (gesture) {
					case Press:
						return new PttStartOperation();
					case Release:
						return new PttStopOperation();
					default:
						throw new IllegalArgumentException("Unknown gesture");
				}
			default:
				throw new IllegalArgumentException("Unknown button known");
		}
	}
}
