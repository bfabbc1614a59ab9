// Stand-in for the USB devices (stubs/): not part of the console. Takes the place of usb4java's
// DeviceList on the test class path.
package org.usb4java;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DeviceList implements Iterable<Device> {
    final List<Device> devices = new ArrayList<>();

    public long getPointer() {
        // Returns 1 when filled and 0 when empty, not a native pointer.
        return devices.isEmpty() ? 0 : 1;
    }

    public int getSize() {
        return devices.size();
    }

    public Device get(int index) {
        return devices.get(index);
    }

    @Override
    public Iterator<Device> iterator() {
        return devices.iterator();
    }
}
