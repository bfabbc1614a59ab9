/*
 * Base of the supported input devices. It holds the JInput controller, and each subclass maps a
 * button id and gesture to a Runnable, so the poller needs no device-specific code.
 */
package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

/**
 * A USB input device read through its JInput controller. The device manager polls the controller
 * and asks the device which operation a button gesture runs.
 */
public abstract class Device {

	private final Controller controller;

	protected Device(Controller controller) {
		this.controller = controller;
	}

	public Controller getController() {
		return controller;
	}

	public abstract String getName();

	/**
	 * The operation for a button (its JInput identifier name) and gesture, or null when the
	 * button does nothing.
	 */
	public abstract Runnable getOperation(String id, ButtonGesture gesture);
}
