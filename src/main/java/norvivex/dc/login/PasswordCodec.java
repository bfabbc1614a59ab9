/*
 * Converts the login password among its forms according to the server version string. Only an
 * exact match of PLAIN_PASSWORD_SERVER keeps the typed text; any other version, null included,
 * uses the SHA-256 hex digest. toWire does the conversion, and the other two methods add or remove
 * the tab marker around it.
 */
package norvivex.dc.login;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Forms of the login password.
 * <ul>
 * <li>wire form: what is sent to the server. A server of version {@value #PLAIN_PASSWORD_SERVER}
 * gets the password as typed; other servers get its SHA-256 digest (lower-case hex).</li>
 * <li>field form: what the login form keeps for a remembered password; it is the wire form, so a
 * remembered password is sent without knowing the typed text.</li>
 * <li>stored form (ConnectionSettings key 3): the wire form, preceded by a tab
 * (LoginController.HASH_CODE_START) when it is a digest.</li>
 * </ul>
 */
public final class PasswordCodec {

    /** The server version that takes the password as typed. */
    private static final String PLAIN_PASSWORD_SERVER = "5.4";

    /** Same as LoginController.HASH_CODE_START, which writes stored passwords on login. */
    private static final String HASH_CODE_START = "\t";

    private PasswordCodec() {
    }

    /**
     * The field form of a stored password. A value without the digest marker for a server other
     * than {@value #PLAIN_PASSWORD_SERVER} is a password as typed (e.g. given with --pass), and is
     * digested.
     */
    public static String storedToFieldHash(String stored, String serverVersion) {
        if (PLAIN_PASSWORD_SERVER.equals(serverVersion)) {
            // No marker is written for this version, so the stored text is already the wire form.
            return stored;
        }
        if (stored.startsWith(HASH_CODE_START)) {
            // Removes the leading tab and keeps the digest unchanged.
            return stored.substring(HASH_CODE_START.length());
        }
        return toWire(stored, serverVersion);
    }

    /**
     * The stored form of the password in the form's field: the remembered field form
     * {@code actualPw} when the field still holds it, otherwise the typed password.
     */
    public static String fieldToStored(String plain, String serverVersion, String actualPw) {
        // When the field still shows the remembered field form, it is reused as it is; hashing it
        // again would give the digest of a digest.
        String wire = plain.equals(actualPw) ? actualPw : toWire(plain, serverVersion);
        // For example, typed "secret" for any version other than 5.4 gives a tab followed by
        // sha256Hex("secret"); for 5.4 it gives "secret".
        return PLAIN_PASSWORD_SERVER.equals(serverVersion) ? wire : HASH_CODE_START + wire;
    }

    /** The wire form of a password as typed. */
    public static String toWire(String plain, String serverVersion) {
        // sha256Hex hashes the UTF-8 bytes and returns 64 lower-case hex characters.
        return PLAIN_PASSWORD_SERVER.equals(serverVersion) ? plain : DigestUtils.sha256Hex(plain);
    }
}
