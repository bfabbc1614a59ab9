/*
 * Static checks behind the login form: whether an endpoint is usable, and which password form to
 * send.
 */
package norvivex.dc;

import org.apache.commons.lang3.StringUtils;

import norvivex.dc.login.PasswordCodec;

/**
 * Checks of the login form's endpoint and choice of the password to send.
 */
public final class LoginCredentials {

    private LoginCredentials() {
    }

    /** A server host is given and the port is a number above 0. */
    public static boolean isEndpointConfigured(String server, String port) {
        if (StringUtils.isBlank(server) || StringUtils.isBlank(port)) {
            return false;
        }
        try {
            // The port is trimmed, so " 443 " passes; "0", "-1", "abc" and values beyond int range
            // give false.
            return Integer.parseInt(port.trim()) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The password to send (its wire form, see PasswordCodec).
     *
     * @param serverVersion ConnectionSettings key 5 of the target profile
     * @param realPw        what the password field holds
     * @param actualPw      the remembered password's field form, or null
     * @param ownerMatches  whether the remembered password belongs to the identity logging in
     * @return the wire form, or {@code null} when there is no password to send: the field is
     *         empty, or it holds a remembered password of another identity
     */
    public static String resolveOutgoingPassword(String serverVersion, String realPw, String actualPw, boolean ownerMatches) {
        if (StringUtils.isEmpty(realPw)) {
            return null;
        }
        // A field equal to the remembered form still holds the remembered password, already in
        // wire form, so it is sent unchanged, but only for its own identity.
        if (realPw.equals(actualPw)) {
            return ownerMatches ? actualPw : null;
        }
        // Anything else was typed by the user and is encoded for the target server version.
        return PasswordCodec.toWire(realPw, serverVersion);
    }
}
