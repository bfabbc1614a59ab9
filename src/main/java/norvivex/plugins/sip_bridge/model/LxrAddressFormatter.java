/*
 * Checks and completes LXR numbers before dialling; encode runs rejectionReason first and only
 * formats numbers that pass.
 */
package norvivex.plugins.sip_bridge.model;

import norvivex.plugins.sip_bridge.view.LXRAnalogDialView;

/**
 * Numbers of LXR (analog radio) subscribers. A number is a 5-digit tone sequence, optionally
 * preceded by one call-class digit. A bare tone sequence gets the class digit of the call type:
 * 1 for a call, 2 for an announcement, 3 for an FZ call, so "12345" called as LXR_CALL is
 * "112345".
 */
public final class LxrAddressFormatter {

    private static final int TONES = 5;

    private LxrAddressFormatter() {
    }

    /**
     * The number to call, or null when it is not valid (see rejectionReason).
     */
    public static String encode(LXRAnalogDialView.LXRType type, String number) {
        if (rejectionReason(type, number) != null) {
            return null;
        }
        String digits = strip(number);
        // A 6-digit number keeps its own first digit as the class, whatever the type: " 2 12345"
        // as LXR_CALL gives "212345".
        return digits.length() == TONES ? classDigit(type) + digits : digits;
    }

    /**
     * Why the number can not be called, or null when it can.
     */
    public static String rejectionReason(LXRAnalogDialView.LXRType type, String number) {
        String digits = strip(number);
        // The checks run in order, so "12a" is reported for its letter, not its length.
        if (digits.isEmpty()) {
            return "the number is empty";
        }
        if (!digits.chars().allMatch(c -> c >= '0' && c <= '9')) {
            return "only the digits 0-9 are allowed in '" + digits + "'";
        }
        // For "1234", the reason ends with "but got 4 digits".
        if (digits.length() != TONES && digits.length() != TONES + 1) {
            return "expected " + TONES + " tone digits, optionally after one call-class digit, but got "
                    + digits.length() + " digits";
        }
        return null;
    }

    /**
     * The number as sent to the gate in a Sel Call: its digits only. Null gives "".
     */
    public static String toWireNumber(String lxrNumber) {
        // Unlike strip, this drops every non-digit, not only whitespace.
        return lxrNumber == null ? "" : lxrNumber.replaceAll("\\D", "");
    }

    private static String strip(String number) {
        return number == null ? "" : number.replaceAll("\\s", "");
    }

    private static String classDigit(LXRAnalogDialView.LXRType type) {
        // This switch expression over the enum has no default, so it fails to compile if LXRType
        // gains a constant.
        return switch (type) {
            case LXR_CALL -> "1";
            case LXR_ANNOUNCEMENT -> "2";
            case LXR_FZ_CALL -> "3";
        };
    }
}
