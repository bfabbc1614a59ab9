/*
 * Stores one certificate pin per host as a JSON string in the global settings of ProfileManager,
 * under a key that keyFor builds from the lower-cased host. find parses the string back and treats
 * a missing, empty, unparseable or digest-less value as no pin. remove writes an empty string
 * instead of deleting the entry, and find then reads that as no pin.
 */
package norvivex.security.tls;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.profiles.ProfileManager;

/**
 * Default {@link PinStore}: pins live in the global store rather than inside a
 * profile, stored as JSON under a key that contains the lower-cased host, so
 * dropping one pin touches nothing else.
 */
public class GlobalPinStore implements PinStore {

    private static final Logger logger = LoggerFactory.getLogger(GlobalPinStore.class.getName());

    private static final String KEY_PREFIX = "tls.pin.";

    private static final Gson GSON = new Gson();

    /**
     * Lower-casing with Locale.ROOT makes lookups case-insensitive and independent of the default
     * locale; a null host maps to the bare prefix.
     */
    static String keyFor(String host) {
        return KEY_PREFIX + (host == null ? "" : host.toLowerCase(Locale.ROOT));
    }

    @Override
    public CertificatePin find(String host) {
        String stored = ProfileManager.getInstance().getGlobal(keyFor(host));
        if (stored == null || stored.isEmpty()) {
            return null;
        }
        try {
            CertificatePin pin = GSON.fromJson(stored, CertificatePin.class);
            // A parsed pin without an SPKI digest could never match a key, so it is reported as
            // absent.
            return pin != null && pin.getSpki() != null ? pin : null;
        } catch (JsonSyntaxException unreadable) {
            // A corrupt pin is treated as "no pin", so the normal trust path applies.
            logger.warn("Discarding unreadable TLS pin for {}: {}", host, unreadable.getMessage());
            return null;
        }
    }

    @Override
    public void save(String host, CertificatePin pin) {
        // Overwrites any earlier pin for the host; pin must be non-null, since its subject is read
        // for the log line after the write.
        ProfileManager.getInstance().putGlobal(keyFor(host), GSON.toJson(pin));
        logger.warn("TLS: pinned server key for {} (subject {})", host, pin.getSubject());
    }

    @Override
    public void remove(String host) {
        ProfileManager.getInstance().putGlobal(keyFor(host), "");
        logger.warn("TLS: cleared pinned server key for {}", host);
    }
}
