/*
 * Implementations return null from find when no pin exists; both trust paths depend on that.
 */
package norvivex.security.tls;

/** Persistence for {@link CertificatePin}s, one per host. */
public interface PinStore {

    /** @return the stored pin, or {@code null} when there is none. */
    CertificatePin find(String host);

    void save(String host, CertificatePin pin);

    void remove(String host);
}
