/*
 * Adds nothing to TiproRawInputReader; it reads through the same vendor-only profile and the same
 * queue.
 */
package norvivex.plugins.inputdevices.devices.tipro;

/**
 * Reads the TIPRO reports from the WM_INPUT messages of a message-only window (no vendor DLL).
 * start() returns false outside Windows.
 */
public class TiproWindowsMessageReader extends TiproRawInputReader {

    public TiproWindowsMessageReader(int vendorId) {
        super(vendorId);
    }
}
