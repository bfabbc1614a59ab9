package norvivex.plugins.inputdevices.hid;

/**
 * Symbolic action identifiers that HID microphones/footswitches can be
 * mapped to. {@link HidPttEngine} dispatches the corresponding service
 * operation when an HID button vector maps to an entry in this enum.
 */
public enum HidPttAction {
    /** Toggle the normal PTT stream on press, off on release. */
    PTT,
    /** Trigger the configured alarm (one-shot, ignores release). */
    ALARM,
    /** Trigger the gong (one-shot, ignores release). */
    GONG,
    /** Terminate the current call. */
    TERMINATE,
    /** Run the "first to answer" call-queue routine. */
    FIRST_TO_ANSWER,
}
