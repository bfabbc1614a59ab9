package norvivex.plugins.sip_bridge.model;

/**
 * Address rules of the TETRA call types:
 * <ul>
 *   <li>TETRA: an SSI of 1 to 8 digits with a value from 1 to 16777215 (24 bit), formatted
 *       without leading zeros;</li>
 *   <li>FZG: a vehicle number of 1 to 5 digits, not 0, formatted to 5 digits with leading
 *       zeros;</li>
 *   <li>ROUTE_RUN: a route-run number of 1 to 6 digits, not 0, formatted to 6 digits with leading
 *       zeros.</li>
 * </ul>
 * The wire form of a call is the call-type prefix of TetraTileMode followed by the formatted
 * address.
 */
public final class TetraAddressFormatter {

    private static final long MAX_SSI = 16_777_215L;

    private TetraAddressFormatter() {
    }

    /**
     * Whether the text may stand in the address field while it is typed: digits only, at most
     * the mode's length. The empty text is accepted.
     */
    public static boolean acceptsInput(AddressingMode mode, String text) {
        return text != null && text.length() <= maxLength(mode) && text.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    public static boolean isValid(AddressingMode mode, String address) {
        if (address == null) {
            return false;
        }
        String a = address.trim();
        if (a.isEmpty() || !acceptsInput(mode, a)) {
            return false;
        }
        long value = Long.parseLong(a);
        return value >= 1 && (mode != AddressingMode.TETRA || value <= MAX_SSI);
    }

    /**
     * The canonical form of a valid address; an invalid one comes back trimmed and unchanged.
     */
    public static String format(AddressingMode mode, String address) {
        if (!isValid(mode, address)) {
            return address == null ? "" : address.trim();
        }
        long value = Long.parseLong(address.trim());
        return switch (mode) {
            case TETRA -> String.valueOf(value);
            case FZG -> String.format("%05d", value);
            case ROUTE_RUN -> String.format("%06d", value);
        };
    }

    /**
     * Removes a leading call-type prefix ("1-4711" gives "4711"); null gives "".
     */
    public static String stripCallTypePrefix(String number) {
        if (number == null) {
            return "";
        }
        String trimmed = number.trim();
        TetraTileMode mode = TetraTileMode.byPrefix(trimmed);
        return mode != null ? trimmed.substring(mode.getCallTypePrefix().length()).trim() : trimmed;
    }

    /**
     * The wire form of a formatted address when only its addressing mode is known: the prefix of
     * the mode's first call type, so a TETRA SSI is called individually ("1-4711").
     */
    public static String encodeTetraSsi(AddressingMode mode, String formattedAddress) {
        return TetraTileMode.primaryOf(mode).getCallTypePrefix() + (formattedAddress == null ? "" : formattedAddress);
    }

    private static int maxLength(AddressingMode mode) {
        return switch (mode) {
            case TETRA -> 8;
            case FZG -> 5;
            case ROUTE_RUN -> 6;
        };
    }
}
