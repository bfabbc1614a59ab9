/*
 * Separates the scanner from LibUSB, so a key can be built from any device source.
 */
package norvivex.plugins.inputdevices;

import java.util.List;

/**
 * Lists the attached USB devices as "bus:address vid:pid" entries.
 */
public interface UsbScanApi {

	List<String> listDevices() throws Exception;
}
