// Stand-in for the USB devices (stubs/): not part of the console. The hidapi library behind
// hid4java: it lists the plugged stand-in HID devices and reads their reports.
package norvivex.stub.devices;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;

import org.hid4java.jna.HidApiLibrary;
import org.hid4java.jna.HidDeviceInfoStructure;
import org.hid4java.jna.WideStringBuffer;

public final class StandInHidApi implements HidApiLibrary {

    public static final StandInHidApi INSTANCE = new StandInHidApi();

    private final Map<Pointer, StandInDevices.Plugged> open = new ConcurrentHashMap<>();
    private final Map<Pointer, BlockingQueue<byte[]>> queues = new ConcurrentHashMap<>();
    private long nextHandle = 0x1000;

    @Override public void hid_init() {}
    @Override public void hid_exit() {}

    @Override
    public HidDeviceInfoStructure hid_enumerate(short vendorId, short productId) {
        HidDeviceInfoStructure first = null;
        HidDeviceInfoStructure last = null;
        for (StandInDevices.Plugged p : StandInDevices.PLUGGED) {
            // Only devices without buttons are listed, and productId is ignored, unlike hidapi,
            // which also filters on a nonzero product ID.
            if (p.buttons.length > 0 || (vendorId != 0 && (short) p.vendorId != vendorId)) {
                continue;
            }
            HidDeviceInfoStructure info = new HidDeviceInfoStructure();
            info.path = "standin:" + p.kind + ":" + p.address;
            info.vendor_id = (short) p.vendorId;
            info.product_id = (short) p.productId;
            info.serial_number = new WString("SI" + p.address);
            info.manufacturer_string = new WString("Stand-in");
            info.product_string = new WString(p.name);
            info.usage_page = (short) p.usagePage;
            info.interface_number = 0;
            if (first == null) {
                first = info;
            } else {
                last.next = info;
            }
            last = info;
        }
        return first;
    }

    @Override public void hid_free_enumeration(Pointer devs) {}

    @Override
    public synchronized Pointer hid_open_path(String path) {
        for (StandInDevices.Plugged p : StandInDevices.PLUGGED) {
            if (path.equals("standin:" + p.kind + ":" + p.address)) {
                Pointer handle = new Pointer(nextHandle++);
                open.put(handle, p);
                BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
                queues.put(handle, queue);
                p.readers.add(queue);
                return handle;
            }
        }
        return null;
    }

    @Override
    public Pointer hid_open(short vendorId, short productId, WString serialNumber) {
        for (StandInDevices.Plugged p : StandInDevices.PLUGGED) {
            if ((short) p.vendorId == vendorId && (short) p.productId == productId) {
                return hid_open_path("standin:" + p.kind + ":" + p.address);
            }
        }
        return null;
    }

    @Override
    public void hid_close(Pointer device) {
        StandInDevices.Plugged p = open.remove(device);
        BlockingQueue<byte[]> queue = queues.remove(device);
        if (p != null) {
            p.readers.remove(queue);
        }
    }

    @Override
    public int hid_read_timeout(Pointer device, Structure.ByReference bytes, int length, int timeout) {
        StandInDevices.Plugged p = open.get(device);
        if (p == null || !p.isPlugged()) {
            return -1;
        }
        try {
            // A negative timeout polls for 0 ms here, so hid_read returns 0 at once when no report
            // waits, unlike hidapi, where -1 blocks.
            byte[] report = queues.get(device).poll(Math.max(timeout, 0), TimeUnit.MILLISECONDS);
            if (report == null) {
                return 0;
            }
            int n = Math.min(length, report.length);
            System.arraycopy(report, 0, ((WideStringBuffer) bytes).buffer, 0, n);
            return n;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    @Override
    public int hid_read(Pointer device, Structure.ByReference bytes, int length) {
        return hid_read_timeout(device, bytes, length, -1);
    }

    @Override public Pointer hid_error(Pointer device) { return null; }
    /**
     * Writes are dropped and reported as fully sent, where hidapi sends the report to the device.
     */
    @Override public int hid_write(Pointer device, Structure.ByReference data, int len) { return len; }
    @Override public int hid_get_feature_report(Pointer device, Structure.ByReference data, int length) { return -1; }
    @Override public int hid_send_feature_report(Pointer device, Structure.ByReference data, int length) { return -1; }
    @Override public int hid_get_indexed_string(Pointer device, int idx, Structure.ByReference string, int len) { return -1; }
    @Override public int hid_get_report_descriptor(Pointer device, byte[] buffer, int size) { return -1; }
    @Override public int hid_get_manufacturer_string(Pointer device, Structure.ByReference str, int len) { return -1; }
    @Override public int hid_get_product_string(Pointer device, Structure.ByReference str, int len) { return -1; }
    @Override public int hid_get_serial_number_string(Pointer device, Structure.ByReference str, int len) { return -1; }
    /**
     * Nonblocking mode is ignored here, so reads follow only their timeout.
     */
    @Override public int hid_set_nonblocking(Pointer device, int nonblock) { return 0; }
    @Override public String hid_version_str() { return "stand-in"; }
}
