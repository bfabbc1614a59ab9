// Stand-in for the USB devices (stubs/): not part of the console. A JInput controller plugin
// (named in the system property jinput.plugins) listing the plugged stand-in devices.
package norvivex.stub.devices;

import java.util.ArrayList;
import java.util.List;

import net.java.games.input.AbstractComponent;
import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;
import net.java.games.input.Rumbler;

public class StandInControllerEnvironment extends ControllerEnvironment {

    @Override
    public Controller[] getControllers() {
        // The controllers are rebuilt from the plugged list on every call, whereas JInput's
        // default environment enumerates controllers once and does not see devices plugged in
        // later.
        List<Controller> controllers = new ArrayList<>();
        for (StandInDevices.Plugged p : StandInDevices.PLUGGED) {
            if (p.buttons.length > 0) {
                controllers.add(new StandInController(p));
            }
        }
        return controllers.toArray(new Controller[0]);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    static final class StandInController extends AbstractController {
        private final StandInDevices.Plugged device;

        StandInController(StandInDevices.Plugged device) {
            super(device.name, buttons(device), new Controller[0], new Rumbler[0]);
            this.device = device;
        }

        private static Component[] buttons(StandInDevices.Plugged device) {
            Component[] components = new Component[device.buttons.length];
            for (int i = 0; i < components.length; i++) {
                int index = i;
                Component.Identifier.Button id = new Component.Identifier.Button[]{
                        Component.Identifier.Button._0, Component.Identifier.Button._1,
                        Component.Identifier.Button._2}[i];
                components[i] = new AbstractComponent("Button " + i, id) {
                    @Override
                    protected float poll() {
                        return device.buttons[index];
                    }

                    @Override
                    public boolean isRelative() {
                        return false;
                    }
                };
            }
            return components;
        }

        /** False once the device is unplugged, as JInput reports a lost controller. */
        @Override
        public synchronized boolean poll() {
            return device.isPlugged() && super.poll();
        }

        @Override
        protected boolean getNextDeviceEvent(Event event) {
            // No device events are reported here, so a controller's event queue stays empty and
            // only the polled button values change, whereas JInput controllers queue an event for
            // each change.
            return false;
        }
    }
}
