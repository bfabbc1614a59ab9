/*
 * Reads the property on every call, so a System.setProperty made while running takes effect at the
 * next check.
 */
package norvivex.security.tls;

/**
 * Administrative TLS policy, set with JVM system properties in the launcher configuration.
 */
public final class TlsPolicy {

    /** {@code -Dnorvivex.tls.allowUserExceptions=false} forbids operators to trust a refused certificate. */
    private static final String ALLOW_USER_EXCEPTIONS = "norvivex.tls.allowUserExceptions";

    private TlsPolicy() {
    }

    /** Whether the operator may accept (and so pin) a certificate that failed verification; true unless turned off. */
    public static boolean allowUserExceptions() {
        // parseBoolean accepts only "true", in any case. Any other value, such as "yes" or "1",
        // turns the exceptions off.
        return Boolean.parseBoolean(System.getProperty(ALLOW_USER_EXCEPTIONS, "true"));
    }
}
