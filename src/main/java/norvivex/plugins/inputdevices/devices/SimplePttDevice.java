/*
 * Maps the first three buttons of a generic PTT controller to call operations, creating a fresh
 * operation object on every call.
 */
package norvivex.plugins.inputdevices.devices;

import net.java.games.input.Controller;

import norvivex.dc.common.operations.GongStartOperation;
import norvivex.dc.common.operations.GongStopOperation;
import norvivex.dc.common.operations.PttStartOperation;
import norvivex.dc.common.operations.PttStopOperation;
import norvivex.dc.common.operations.TerminateCallOperation;

/**
 * A PTT device: button 0 is PTT, button 1 the gong, button 2 terminates the call.
 */
public class SimplePttDevice extends Device {

	public SimplePttDevice(Controller controller) {
		super(controller);
	}

	@Override
	public String getName() {
		return getController().getName();
	}

	@Override
	public Runnable getOperation(String id, ButtonGesture gesture) {
		switch (id) {
			case "0":
				// Press starts and release stops, so PTT follows how long the button is held.
				return gesture == ButtonGesture.Press ? new PttStartOperation() : new PttStopOperation();
			case "1":
				// The gong likewise sounds from press until release.
				return gesture == ButtonGesture.Press ? new GongStartOperation() : new GongStopOperation();
			case "2":
				// Only a press ends the call; a release returns null, so nothing runs.
				return gesture == ButtonGesture.Press ? new TerminateCallOperation() : null;
			default:
				// Any other id, such as "3", does nothing.
				return null;
		}
	}
}
