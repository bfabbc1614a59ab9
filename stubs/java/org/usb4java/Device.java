// Stand-in for the USB devices (stubs/): not part of the console. Takes the place of usb4java's
// Device on the test class path: one plugged stand-in device.
package org.usb4java;

import norvivex.stub.devices.StandInDevices;

public final class Device {
    final StandInDevices.Plugged plugged;

    Device(StandInDevices.Plugged plugged) {
        this.plugged = plugged;
    }

    public long getPointer() {
        return plugged.address;
    }
}
