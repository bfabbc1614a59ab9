/*
 * Reduces the device list to a key that ignores enumeration order: the entries are copied, sorted
 * naturally and joined by newlines.
 */
package norvivex.plugins.inputdevices;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the key of a USB device list: its entries sorted, one a line. The key changes when a
 * device is plugged or unplugged.
 */
public final class UsbDeviceScanner {

	private UsbDeviceScanner() {
	}

	public static String deviceListKey(UsbScanApi api) throws Exception {
		List<String> devices = new ArrayList<>(api.listDevices());
		devices.sort(null);
		return String.join("\n", devices);
	}
}
