package norvivex.plugins.inputdevices.hid;

import java.util.List;
import java.util.Map;

/**
 * Catalog of known HID microphones/footswitches mapped to
 * {@link HidPttDeviceProfile}s. Add new entries here as users report
 * additional devices that should act as PTT triggers.
 *
 * <p>{@link HidPttEngine} logs the first raw reports of each matched
 * device, which helps to find the byte that carries the button state.
 */
public final class HidPttProfiles {

    private HidPttProfiles() {
    }

    /**
     * Each entry is name, VID, PID, usage page, usage, button byte index, pressed-value map and
     * release value. The reader returns the first entry whose VID/PID matches, so an entry with a
     * fixed PID must come before an ANY_PRODUCT_ID entry for the same VID. Map keys are compared
     * with unsigned byte values 0..255.
     */
    public static final List<HidPttDeviceProfile> PROFILES = List.of(
            /* SHG S D200 — PTT button on byte 1:
             * 0x00 = released, 0x01 = pressed. */
            new HidPttDeviceProfile(
                    "SHG S D200",
                    0x2EA1, 0x0B00,
                    0x0001, 0x0005,
                    1,
                    Map.of(0x01, HidPttAction.PTT),
                    0x00),

            /* Imtradex TM3-LS-USB V2 — PTT button on byte 1:
             * 0x00 = released, 0x20 = pressed. */
            new HidPttDeviceProfile(
                    "Imtradex TM3-LS-USB V2",
                    0x22B6, 0x010C,
                    0x000C, 0x0001,
                    1,
                    Map.of(0x20, HidPttAction.PTT),
                    0x00),

            /* Digitast Footswitch (KFS03 / 750 USB) — PTT button on byte 3:
             * 0x00 = released, 0x01 = pressed. */
            new HidPttDeviceProfile(
                    "Digitast Footswitch (KFS03 / 750 USB)",
                    0x23B3, 0x4010,
                    0x0001, 0x0004,
                    3,
                    Map.of(0x01, HidPttAction.PTT),
                    0x00)
    );
}
