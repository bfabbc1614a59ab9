/*
 * Carries why a server certificate was refused and for which host and port, along with the
 * presented chain and any stored pin. Code that catches a handshake failure can get all of this
 * back through unwrap.
 */
package norvivex.security.tls;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A server certificate was refused by {@link PinningTrustManager}. Thrown from the trust manager
 * during the handshake; the handshake failure then carries it as a cause.
 */
public class TlsTrustException extends CertificateException {

    private final TlsTrustFailure failure;
    private final String host;
    private final int port;
    /**
     * chain and storedPin are transient, so serialization drops them. A deserialized copy returns
     * null from getServerCertificate and getStoredPin.
     */
    private final transient X509Certificate[] chain;
    private final transient CertificatePin storedPin;

    public TlsTrustException(TlsTrustFailure failure, String host, int port, X509Certificate[] chain,
                             CertificatePin storedPin, Throwable cause) {
        // The message reads, for example, "server certificate of example.host:443 not trusted:
        // EXPIRED".
        super("server certificate of " + host + ":" + port + " not trusted: " + failure, cause);
        this.failure = failure;
        this.host = host;
        this.port = port;
        this.chain = chain;
        this.storedPin = storedPin;
    }

    /** The first TlsTrustException in the cause chain of {@code error}, or {@code null}. */
    public static TlsTrustException unwrap(Throwable error) {
        // Starts at the error itself, so a TlsTrustException passed in directly is returned as it
        // is.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof TlsTrustException trust) {
                return trust;
            }
            // A throwable whose cause is itself ends the walk.
            if (cause.getCause() == cause) {
                break;
            }
        }
        return null;
    }

    public TlsTrustFailure getFailure() {
        return failure;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** The server's own certificate, or {@code null} when none was presented. */
    public X509Certificate getServerCertificate() {
        // chain[0] is the server's own certificate. A null or empty chain gives null.
        return chain != null && chain.length > 0 ? chain[0] : null;
    }

    /** The pin stored for the host when the key changed, otherwise {@code null}. */
    public CertificatePin getStoredPin() {
        return storedPin;
    }
}
