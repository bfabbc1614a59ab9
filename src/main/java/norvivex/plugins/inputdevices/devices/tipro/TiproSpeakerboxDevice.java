/*
 * Maps buttons of a controller-backed speakerbox to call operations. getOperation turns a button
 * id and gesture into a new Runnable, or null when that pair has no action.
 */
package norvivex.plugins.inputdevices.devices.tipro;

import net.java.games.input.Controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.operations.GongStartOperation;
import norvivex.dc.common.operations.GongStopOperation;
import norvivex.dc.common.operations.PttStartOperation;
import norvivex.dc.common.operations.PttStopOperation;
import norvivex.dc.common.operations.TerminateCallOperation;
import norvivex.plugins.inputdevices.devices.ButtonGesture;
import norvivex.plugins.inputdevices.devices.Device;

public class TiproSpeakerboxDevice extends Device {

    private final static Logger logger = LoggerFactory.getLogger(TiproSpeakerboxDevice.class);
    protected static final String NAME = "TIPRO Speakerbox";

    public TiproSpeakerboxDevice(Controller controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Arrow cases never fall through, so each button's inner switch either returns an operation or
     * drops out to the final null return.
     */
    @Override
    public Runnable getOperation(final String id, final ButtonGesture buttonGesture) {
        logger.debug("TIPRO button:{} gesture:{}", id, buttonGesture);
        // Both id and buttonGesture must be non-null, since a switch on a null String or enum
        // throws NullPointerException.
        switch (id) {
            // Buttons "1", "2" and "4" behave the same: PTT starts on Press and stops on Release.
            case "1" -> { // PTT
                switch (buttonGesture) {
                    case Press -> {
                        return new PttStartOperation();
                    }
                    case Release -> {
                        return new PttStopOperation();
                    }
                }
            }
            case "4" -> { // PTT
                switch (buttonGesture) {
                    case Press -> {
                        return new PttStartOperation();
                    }
                    case Release -> {
                        return new PttStopOperation();
                    }
                }
            }
            // The gong is held like PTT, starting on Press and stopping on Release.
            case "5" -> { // Gong
                switch (buttonGesture) {
                    case Press -> {
                        return new GongStartOperation();
                    }
                    case Release -> {
                        return new GongStopOperation();
                    }
                }
            }
            case "2" -> { // PTT
                switch (buttonGesture) {
                    case Press -> {
                        return new PttStartOperation();
                    }
                    case Release -> {
                        return new PttStopOperation();
                    }
                }
            }
            // Only Press is mapped here. For example, id "7" with Release matches no inner case
            // and returns null.
            case "7" -> { // Terminate call
                switch (buttonGesture) {
                    case Press -> {
                        return new TerminateCallOperation();
                    }
                }
            }
            default -> logger.debug("TIPRO button not handled: {}", id);
        }
        // Reached for unknown ids, which are logged, and for unmapped gestures on known buttons,
        // which are not.
        return null;
    }
}
