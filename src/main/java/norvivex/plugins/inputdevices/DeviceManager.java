/*
 * Scans for supported controllers, then polls them on one daemon thread and turns button state
 * changes into operations. scan matches each controller's name against the factories and builds a
 * Device for each match; poll keeps the last known state of each button and fires Press or Release
 * only when that state changes. The operations run on a separate single-thread executor so that
 * slow operations do not delay polling. start must come before restart or cancel has anything to
 * stop; cancel also ends the executor, so start should not be called after cancel.
 */
package norvivex.plugins.inputdevices;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;
import norvivex.plugins.inputdevices.devices.ButtonGesture;
import norvivex.plugins.inputdevices.devices.Device;
import norvivex.plugins.inputdevices.devices.DeviceFactory;
import norvivex.plugins.inputdevices.devices.Footswitch750UsbDeviceFactory;
import norvivex.plugins.inputdevices.devices.imtradex.Tm3LsUsbV2DeviceFactory;

/**
 * Finds the known USB input devices among the JInput controllers, polls their buttons and runs the
 * operation each device gives for a press or release. Operations run one after another on one
 * thread, so a release never overtakes its press.
 */
public class DeviceManager {

	private static final Logger logger = LoggerFactory.getLogger(DeviceManager.class);

	private static final long POLL_INTERVAL_MS = 20;

	/**
	 * The supported devices: a controller becomes a Device only if its name equals one of these
	 * factories' device names.
	 */
	private final List<DeviceFactory> factories = List.of(
			new Footswitch750UsbDeviceFactory(),
			new Tm3LsUsbV2DeviceFactory());

	/**
	 * A daemon thread, so pending operations do not keep the JVM alive at shutdown.
	 */
	private final ExecutorService operations = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "InputDeviceOperations");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Holds the current poll thread; a poll loop keeps running only while it is that thread, which
	 * lets a restart retire the old loop.
	 */
	private volatile Thread pollThread;

	public void start() {
		// The device list is fixed when polling starts; a device plugged in later is found only by
		// restart.
		List<Device> devices = scan();
		Thread thread = new Thread(() -> poll(devices), "InputDevicePoll");
		thread.setDaemon(true);
		pollThread = thread;
		thread.start();
	}

	public void restart() {
		// Clearing and interrupting the old thread ends its loop before the new scan builds a
		// fresh device list.
		stopPolling();
		start();
	}

	public void cancel() {
		stopPolling();
		// Only new operations are refused; one that is already queued still runs.
		operations.shutdown();
	}

	private void stopPolling() {
		Thread thread = pollThread;
		// Cleared before the interrupt, so the old loop fails its pollThread check even if it is
		// not sleeping at that moment.
		pollThread = null;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * JInput's default environment lists its controllers only once, so each scan reads a new one.
	 */
	private List<Device> scan() {
		List<Device> devices = new ArrayList<>();
		Controller[] controllers;
		try {
			// A new environment is built by reflection because the class has no public
			// constructor; any failure is logged and no devices are returned.
			Constructor<?> constructor = Class.forName("net.java.games.input.DefaultControllerEnvironment")
					.getDeclaredConstructor();
			constructor.setAccessible(true);
			controllers = ((ControllerEnvironment) constructor.newInstance()).getControllers();
		} catch (Exception e) {
			logger.error(ExceptionUtils.buildStackTrace(e));
			return devices;
		}
		for (Controller controller : controllers) {
			for (DeviceFactory factory : factories) {
				// One controller can match more than one factory and then produces one device for
				// each match.
				if (factory.getDeviceName().equals(controller.getName())) {
					Device device = factory.createDevice(controller);
					logger.warn("Input device found: {}", device.getName());
					devices.add(device);
				}
			}
		}
		return devices;
	}

	private void poll(List<Device> devices) {
		// Last known state per device and button id; a missing entry counts as released.
		Map<Device, Map<String, Boolean>> pressed = new HashMap<>();
		// The loop also ends once every device has been removed, and it never starts for an empty
		// list.
		while (pollThread == Thread.currentThread() && !devices.isEmpty()) {
			// Iterates over a copy because removed devices are taken out of the list inside the
			// loop.
			for (Device device : new ArrayList<>(devices)) {
				Controller controller = device.getController();
				// A failed poll is treated as the device being unplugged.
				if (!controller.poll()) {
					logger.warn("Input device removed: {}", device.getName());
					devices.remove(device);
					// A release is sent for each button still held, so no operation stays in its
					// pressed state.
					pressed.getOrDefault(device, Map.of()).forEach((id, down) -> {
						if (down) {
							run(device, id, ButtonGesture.Release);
						}
					});
					continue;
				}
				Map<String, Boolean> buttons = pressed.computeIfAbsent(device, d -> new HashMap<>());
				for (Component component : controller.getComponents()) {
					if (!(component.getIdentifier() instanceof Component.Identifier.Button)) {
						continue;
					}
					String id = component.getIdentifier().getName();
					// A button counts as down when its poll value is above 0.5, e.g. 1.0 is down
					// and 0.0 is up.
					boolean down = component.getPollData() > 0.5f;
					// Only state changes fire operations, so holding a button produces one Press,
					// not one per poll.
					if (down != buttons.getOrDefault(id, false)) {
						buttons.put(id, down);
						run(device, id, down ? ButtonGesture.Press : ButtonGesture.Release);
					}
				}
			}
			try {
				Thread.sleep(POLL_INTERVAL_MS);
			} catch (InterruptedException e) {
				// An interrupt from stopPolling ends the loop at once, without the next check.
				return;
			}
		}
	}

	private void run(Device device, String id, ButtonGesture gesture) {
		try {
			// A null operation means the device does nothing for this button and gesture; an
			// exception from getOperation, or from execute after cancel, is logged and polling
			// continues.
			Runnable operation = device.getOperation(id, gesture);
			if (operation != null) {
				operations.execute(operation);
			}
		} catch (Exception e) {
			logger.warn("{} button {} {}: {}", device.getName(), id, gesture, e.getMessage());
		}
	}
}
