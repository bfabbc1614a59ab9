/*
 * Turns LibUSB hot-plug arrivals and departures into calls of one Runnable. start() opens its own
 * LibUSB context and registers a callback that matches every device. It then starts a daemon
 * thread that pumps LibUSB events, and the callback only fires while that pump runs. stop() clears
 * the thread field so the loop ends, deregisters the callback, waits up to a second for the thread
 * and closes the context.
 */
package norvivex.plugins.inputdevices;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.usb4java.Context;
import org.usb4java.HotplugCallbackHandle;
import org.usb4java.LibUsb;

/**
 * Runs a callback whenever LibUSB reports a USB device arriving or leaving. start() returns false
 * when LibUSB has no hot-plug support.
 */
public class UsbDeviceChangeNotifier {

	private static final Logger logger = LoggerFactory.getLogger(UsbDeviceChangeNotifier.class);

	private final Runnable onChange;
	private Context context;
	private HotplugCallbackHandle handle;
	/**
	 * Identity of the pump thread. The loop runs only while this field still points at that
	 * thread, so clearing it ends the loop within one 250 ms timeout.
	 */
	private volatile Thread eventThread;

	private UsbDeviceChangeNotifier(Runnable onChange) {
		this.onChange = onChange;
	}

	public static UsbDeviceChangeNotifier create(Runnable onChange) {
		return new UsbDeviceChangeNotifier(onChange);
	}

	public boolean start() {
		if (!LibUsb.hasCapability(LibUsb.CAP_HAS_HOTPLUG)) {
			return false;
		}
		context = new Context();
		if (LibUsb.init(context) != LibUsb.SUCCESS) {
			// A failed init leaves context null, so a later stop() returns at once.
			context = null;
			return false;
		}
		handle = new HotplugCallbackHandle();
		int rc = LibUsb.hotplugRegisterCallback(context,
				LibUsb.HOTPLUG_EVENT_DEVICE_ARRIVED | LibUsb.HOTPLUG_EVENT_DEVICE_LEFT,
				LibUsb.HOTPLUG_NO_FLAGS, LibUsb.HOTPLUG_MATCH_ANY, LibUsb.HOTPLUG_MATCH_ANY,
				LibUsb.HOTPLUG_MATCH_ANY, (ctx, device, event, data) -> {
					onChange.run();
					// Returning 0 keeps the callback registered for later events.
					return 0;
				}, null, handle);
		if (rc != LibUsb.SUCCESS) {
			logger.warn("USB hot-plug registration failed: {}", rc);
			LibUsb.exit(context);
			context = null;
			return false;
		}
		Thread thread = new Thread(() -> {
			while (eventThread == Thread.currentThread()) {
				// The timeout is in microseconds, so each pass blocks for at most 250 ms.
				LibUsb.handleEventsTimeout(context, 250000);
			}
		}, "UsbHotplugEvents");
		thread.setDaemon(true);
		eventThread = thread;
		thread.start();
		return true;
	}

	public void stop() {
		Thread thread = eventThread;
		// Cleared first so the pump loop exits on its next check, even when start() never got a
		// context.
		eventThread = null;
		if (context == null) {
			return;
		}
		LibUsb.hotplugDeregisterCallback(context, handle);
		try {
			if (thread != null) {
				thread.join(1000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		LibUsb.exit(context);
		context = null;
	}
}
