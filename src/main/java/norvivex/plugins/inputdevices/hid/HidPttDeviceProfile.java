package norvivex.plugins.inputdevices.hid;

import java.util.Map;

/**
 * Static description of an HID microphone / footswitch we want to act on as
 * an additional PTT (or other) input.
 *
 * <p>Profiles are matched at {@code WM_INPUT} time against the device
 * interface path returned by {@code GetRawInputDeviceInfoW(RIDI_DEVICENAME)}
 * (the {@code \\?\HID#VID_xxxx&PID_xxxx...} form), which lets the engine
 * route reports to the right state machine without having to enumerate
 * HIDs at startup.
 *
 * @param name descriptive device name for logging
 * @param vendorId USB Vendor ID, compared case-insensitively against the
 *                 hex digits in the device interface path
 * @param productId USB Product ID. Pass {@link #ANY_PRODUCT_ID} to match
 *                  any PID with the given VID.
 * @param preferredUsagePage HID usage page expected on this device — used
 *                           to narrow the {@code RegisterRawInputDevices}
 *                           request so we do not steal events from
 *                           unrelated HIDs. Pass {@link #ANY_USAGE_PAGE}
 *                           to skip the narrowing (the matched profile
 *                           still routes by VID/PID).
 * @param usage HID usage code, paired with {@code preferredUsagePage}
 * @param buttonByteIndex 0-based byte offset in the raw report whose value
 *                        carries the button-state information for this device
 * @param buttonMap map of "pressed-state byte value" to action
 * @param releaseValue the byte value emitted on release
 */
public record HidPttDeviceProfile(
        String name,
        int vendorId,
        int productId,
        int preferredUsagePage,
        int usage,
        int buttonByteIndex,
        Map<Integer, HidPttAction> buttonMap,
        int releaseValue) {

    /** Match any product id with the configured vendor id. */
    public static final int ANY_PRODUCT_ID = -1;

    /** Skip the {@code usUsagePage}/{@code usUsage} filter and let the
     *  profile match anywhere the VID/PID matches. */
    public static final int ANY_USAGE_PAGE = -1;

    /** Skip the {@code usUsagePage}/{@code usUsage} filter, like
     *  {@link #ANY_USAGE_PAGE}. */
    public static final int ANY_USAGE = -1;
}
