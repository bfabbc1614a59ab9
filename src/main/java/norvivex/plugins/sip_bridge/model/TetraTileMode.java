package norvivex.plugins.sip_bridge.model;

import java.util.Arrays;

import norvivex.plugins.sip_bridge.SipBridgePlugin;

/**
 * TETRA call types offered on the dial pad and the favourite tiles. Each type has its addressing
 * mode and the call-type prefix put in front of the address on the wire, e.g. "1-4711" for an
 * individual call to SSI 4711.
 */
public enum TetraTileMode {
    TETRA_NONE(AddressingMode.TETRA, "1-"),
    TETRA_STATIC(AddressingMode.TETRA, "2-"),
    TETRA_DYNAMIC(AddressingMode.TETRA, "3-"),
    FZG(AddressingMode.FZG, "4-"),
    ROUTE_RUN(AddressingMode.ROUTE_RUN, "5-");

    private final AddressingMode addressingMode;
    private final String callTypePrefix;

    TetraTileMode(AddressingMode addressingMode, String callTypePrefix) {
        this.addressingMode = addressingMode;
        this.callTypePrefix = callTypePrefix;
    }

    public AddressingMode getAddressingMode() {
        return addressingMode;
    }

    public String getCallTypePrefix() {
        return callTypePrefix;
    }

    /**
     * The types that need no SSB subsystem, i.e. those addressed by a plain TETRA SSI.
     */
    public static TetraTileMode[] getTetraOnly() {
        return Arrays.stream(values())
                .filter(m -> m.addressingMode == AddressingMode.TETRA)
                .toArray(TetraTileMode[]::new);
    }

    /**
     * The type whose call-type prefix the number starts with; TETRA_NONE when it has none.
     */
    public static TetraTileMode fromSipNumber(String sipNumber) {
        TetraTileMode mode = byPrefix(sipNumber);
        return mode != null ? mode : TETRA_NONE;
    }

    /**
     * The type of a stored tile: taken from the prefix of its resource when that fits the stored
     * addressing mode, otherwise the first type of the addressing mode, TETRA_NONE without one.
     */
    public static TetraTileMode fromFavoritePtt(String sipResource, AddressingMode addressingMode) {
        TetraTileMode mode = byPrefix(sipResource);
        if (mode != null && (addressingMode == null || mode.addressingMode == addressingMode)) {
            return mode;
        }
        return addressingMode != null ? primaryOf(addressingMode) : TETRA_NONE;
    }

    /**
     * The first type of an addressing mode, the one used when only the mode is known.
     */
    static TetraTileMode primaryOf(AddressingMode addressingMode) {
        for (TetraTileMode mode : values()) {
            if (mode.addressingMode == addressingMode) {
                return mode;
            }
        }
        return TETRA_NONE;
    }

    static TetraTileMode byPrefix(String number) {
        if (number == null) {
            return null;
        }
        String trimmed = number.trim();
        for (TetraTileMode mode : values()) {
            if (trimmed.startsWith(mode.callTypePrefix)) {
                return mode;
            }
        }
        return null;
    }

    /**
     * Shown by the call-type combo boxes.
     */
    @Override
    public String toString() {
        return SipBridgePlugin.getResourceByName("tetra_mode_" + name().toLowerCase());
    }
}
