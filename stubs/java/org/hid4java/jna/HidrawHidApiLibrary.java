// Stand-in for the USB devices (stubs/): not part of the console. Takes the place of hid4java's
// hidraw library binding on the test class path, so hid4java reads the stand-in HID devices.
package org.hid4java.jna;

public interface HidrawHidApiLibrary extends HidApiLibrary {
    HidApiLibrary INSTANCE = norvivex.stub.devices.StandInHidApi.INSTANCE;
}
