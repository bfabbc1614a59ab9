/*
 * Enumerates the devices of one LibUSB context and formats each as a zero-padded bus and address
 * plus hex vendor and product ids, e.g. "001:005 046d:c52b".
 */
package norvivex.plugins.inputdevices;

import java.util.ArrayList;
import java.util.List;

import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

/**
 * Lists the USB devices of a LibUSB context.
 */
public class UsbScanApiImpl implements UsbScanApi {

	private final Context context;

	public UsbScanApiImpl(Context context) {
		this.context = context;
	}

	@Override
	public List<String> listDevices() {
		DeviceList list = new DeviceList();
		int rc = LibUsb.getDeviceList(context, list);
		// A negative result is an error code; a non-negative one is the device count.
		if (rc < 0) {
			throw new LibUsbException("Unable to get device list", rc);
		}
		List<String> devices = new ArrayList<>();
		try {
			for (Device device : list) {
				DeviceDescriptor descriptor = new DeviceDescriptor();
				// A device whose descriptor cannot be read is left out rather than failing the
				// whole scan.
				if (LibUsb.getDeviceDescriptor(device, descriptor) != LibUsb.SUCCESS) {
					continue;
				}
				// The 0xFFFF mask turns the signed short ids into unsigned ints, so ids above
				// 0x7FFF format as four hex digits.
				devices.add(String.format("%03d:%03d %04x:%04x",
						LibUsb.getBusNumber(device), LibUsb.getDeviceAddress(device),
						descriptor.idVendor() & 0xFFFF, descriptor.idProduct() & 0xFFFF));
			}
		} finally {
			// true also unreferences each device. The finally frees the list even if formatting
			// throws.
			LibUsb.freeDeviceList(list, true);
		}
		return devices;
	}
}
