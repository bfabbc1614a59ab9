/*
 * Pins a server by the digest of its public key. of() builds a pin from an accepted certificate,
 * and matches() later computes the digest again for a presented certificate and compares the
 * Base64 text. certificateFingerprint is a separate digest over the whole encoded certificate, so
 * it changes when a certificate is renewed even if the key stays the same.
 */
package norvivex.security.tls;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * A server key the operator accepted for a host: the SHA-256 digest of the certificate's public
 * key (SubjectPublicKeyInfo), so a renewed certificate with the same key still matches. Stored as
 * JSON by the pin store.
 */
public final class CertificatePin {

    /** Base64 SHA-256 of the SubjectPublicKeyInfo. */
    private String spki;

    /** Subject of the certificate the key was accepted with, shown to the operator. */
    private String subject;

    /** When the key was accepted, epoch milliseconds. */
    private long acceptedAt;

    /** For the JSON reader. */
    private CertificatePin() {
    }

    private CertificatePin(String spki, String subject, long acceptedAt) {
        this.spki = spki;
        this.subject = subject;
        this.acceptedAt = acceptedAt;
    }

    public static CertificatePin of(X509Certificate certificate, long acceptedAt) {
        // The subject is stored in the default name form of X500Principal.getName (RFC 2253).
        return new CertificatePin(spkiSha256(certificate), certificate.getSubjectX500Principal().getName(), acceptedAt);
    }

    /** Base64 SHA-256 of the certificate's SubjectPublicKeyInfo. */
    public static String spkiSha256(X509Certificate certificate) {
        // PublicKey.getEncoded gives the X.509 SubjectPublicKeyInfo encoding, and that is what
        // gets hashed. Base64 of the 32-byte digest is 44 characters long.
        return Base64.getEncoder().encodeToString(sha256(certificate.getPublicKey().getEncoded()));
    }

    /** SHA-256 of the whole certificate, as colon-separated upper-case hex pairs. */
    public static String certificateFingerprint(X509Certificate certificate) {
        byte[] digest;
        try {
            digest = sha256(certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            // Rethrown as an unchecked exception, so callers do not have to handle a checked one.
            throw new IllegalArgumentException("certificate cannot be encoded", e);
        }
        // 32 digest bytes give 95 characters: two hex digits for each byte plus 31 colons. A
        // capacity of 96 is enough.
        StringBuilder text = new StringBuilder(digest.length * 3);
        for (byte b : digest) {
            if (text.length() > 0) {
                text.append(':');
            }
            // b & 0xFF gives a value from 0 to 255, so the byte -1 becomes 255 and prints as FF.
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    /** Whether the certificate carries the pinned key. */
    public boolean matches(X509Certificate certificate) {
        // A pin read without an spki never matches, and neither does a null certificate.
        return certificate != null && spki != null && spki.equals(spkiSha256(certificate));
    }

    public String getSpki() {
        return spki;
    }

    public String getSubject() {
        return subject;
    }

    public long getAcceptedAt() {
        return acceptedAt;
    }

    private static byte[] sha256(byte[] data) {
        try {
            // Gets a new MessageDigest on every call, so the static helpers share no digest state
            // between threads.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is turned into an
            // IllegalStateException.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
