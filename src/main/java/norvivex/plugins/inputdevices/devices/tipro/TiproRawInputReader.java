/*
 * Turns the callback-based HID Raw Input reader into a blocking read. Every report the reader
 * delivers is copied into a queue, and read() takes the next one with a timeout. The profile
 * matches any product id, usage page and usage of the given vendor id.
 */
package norvivex.plugins.inputdevices.devices.tipro;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import norvivex.plugins.inputdevices.hid.HidPttDeviceProfile;
import norvivex.plugins.inputdevices.hid.HidPttRawInputReader;

/**
 * Reads the reports of the TIPRO device (any interface of its vendor id) through Windows Raw
 * Input. start() returns false elsewhere.
 */
public class TiproRawInputReader {

    /**
     * Unbounded, so reports pile up while nobody calls read().
     */
    private final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
    private final HidPttRawInputReader reader;
    private volatile boolean running;

    public TiproRawInputReader(int vendorId) {
        HidPttDeviceProfile profile = new HidPttDeviceProfile("TIPRO", vendorId,
                HidPttDeviceProfile.ANY_PRODUCT_ID, HidPttDeviceProfile.ANY_USAGE_PAGE,
                HidPttDeviceProfile.ANY_USAGE, 0, Map.of(), 0);
        reader = new HidPttRawInputReader(List.of(profile),
                (p, data, length) -> reports.offer(java.util.Arrays.copyOf(data, length)));
    }

    public boolean start() {
        // Reads return -1 at once when the underlying reader fails to start.
        running = reader.start();
        return running;
    }

    /** Copies the next report into data; 0 after the timeout, -1 once stopped. */
    public int read(byte[] data, int timeoutMs) {
        if (!running) {
            return -1;
        }
        try {
            byte[] report = reports.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (report == null) {
                // A stop() during the wait turns the timeout result into -1 rather than 0.
                return running ? 0 : -1;
            }
            // A longer report is cut to the buffer: a 64-byte report read into a 32-byte array
            // returns 32.
            int n = Math.min(report.length, data.length);
            System.arraycopy(report, 0, data, 0, n);
            return n;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and reports -1, as if stopped.
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    public void stop() {
        // Cleared before the reader stops, so readers waiting on the queue end with -1.
        running = false;
        reader.stop();
    }
}
