// Stand-in for the USB devices (stubs/): not part of the console. Takes the place of usb4java's
// LibUsb on the test class path: the bus holds the plugged stand-in devices (bus 1); no hot-plug
// support, so the console polls.
package org.usb4java;

import norvivex.stub.devices.StandInDevices;

public final class LibUsb {
    public static final int SUCCESS = 0;
    public static final int ERROR_NOT_SUPPORTED = -12;

    private LibUsb() {
    }

    public static synchronized int init(Context context) {
        return SUCCESS;
    }

    public static synchronized void exit(Context context) {
    }

    public static int getDeviceList(Context context, DeviceList list) {
        list.devices.clear();
        for (StandInDevices.Plugged p : StandInDevices.PLUGGED) {
            list.devices.add(new Device(p));
        }
        return list.devices.size();
    }

    /**
     * Ignores unrefDevices and just empties the list.
     */
    public static void freeDeviceList(DeviceList list, boolean unrefDevices) {
        list.devices.clear();
    }

    public static int getDeviceDescriptor(Device device, DeviceDescriptor descriptor) {
        descriptor.vendorId = (short) device.plugged.vendorId;
        descriptor.productId = (short) device.plugged.productId;
        return SUCCESS;
    }

    public static int getBusNumber(Device device) {
        // Every device reports bus 1 here.
        return 1;
    }

    public static int getDeviceAddress(Device device) {
        return device.plugged.address;
    }

    /**
     * No capability is ever reported, hot-plug included, and hotplugRegisterCallback always fails
     * with ERROR_NOT_SUPPORTED.
     */
    public static boolean hasCapability(int capability) {
        return false;
    }

    public static synchronized int hotplugRegisterCallback(Context context, int events, int flags, int vendorId,
            int productId, int deviceClass, HotplugCallback callback, Object userData, HotplugCallbackHandle handle) {
        return ERROR_NOT_SUPPORTED;
    }

    public static void hotplugDeregisterCallback(Context context, HotplugCallbackHandle handle) {
    }

    public static int handleEventsTimeout(Context context, long timeout) {
        return SUCCESS;
    }

    public static String strError(int errcode) {
        return "stand-in error " + errcode;
    }

    public static String errorName(int errcode) {
        return strError(errcode);
    }
}
