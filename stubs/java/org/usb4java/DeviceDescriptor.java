// Stand-in for the USB devices (stubs/): not part of the console. Takes the place of usb4java's
// DeviceDescriptor on the test class path.
package org.usb4java;

public final class DeviceDescriptor {
    /**
     * Only vendor and product IDs exist here.
     */
    short vendorId;
    short productId;

    public short idVendor() {
        return vendorId;
    }

    public short idProduct() {
        return productId;
    }
}
