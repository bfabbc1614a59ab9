/*
 * The reasons a server certificate can be refused. TlsTrustException carries one of them and puts
 * its name into its message.
 */
package norvivex.security.tls;

/** Why a server certificate was not trusted. */
public enum TlsTrustFailure {
    EXPIRED,
    NOT_YET_VALID,
    HOSTNAME_MISMATCH,
    /** A key is pinned for the host and the server now presents another one. */
    PINNED_KEY_CHANGED,
    /** The chain does not lead to a trusted authority (e.g. a self-signed certificate). */
    UNTRUSTED_ISSUER
}
