package norvivex.security.tls;

import java.io.File;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.WorkingDirectoryManager;

/**
 * Decides which server certificates the client accepts.
 *
 * <h3>Policy, in order</h3>
 * <ol>
 * <li>The platform trust store accepts ⇒ accepted, and the key is remembered
 * in memory as CA-authenticated. If the handshake checked the host name and a
 * pin is stored for the host that no longer matches, it is replaced by the new
 * key.</li>
 * <li>The chain fails but the key was already CA-authenticated for the same
 * host, with its name checked, in this session ⇒ accepted.</li>
 * <li>{@link TlsPolicy#allowUserExceptions() User exceptions are disabled} ⇒
 * rejected. This is checked before the pin store.</li>
 * <li>No pin is stored for the host ⇒ accepted if the key was already
 * user-approved in this session, otherwise rejected with a
 * {@link TlsTrustException} so the user can be asked.</li>
 * <li>A stored pin matches ⇒ accepted, and the key is remembered as
 * user-approved.</li>
 * <li>A stored pin does not match ⇒ rejected as
 * {@link TlsTrustFailure#PINNED_KEY_CHANGED}, with the stored pin attached.</li>
 * </ol>
 *
 * <h3>Local testing</h3>
 * A {@code _debug.tls-untrusted} marker file in the current directory or in
 * the {@code log} subdirectory of the working directory makes a successful
 * chain check count as failed. Logged; remove the file to go back to real
 * validation.
 */
public class PinningTrustManager extends X509ExtendedTrustManager {

    private static final Logger logger = LoggerFactory.getLogger(PinningTrustManager.class.getName());

    /** The platform trust manager that performs the chain check. */
    private final X509ExtendedTrustManager delegate;

    private final PinStore pins;

    /** Marker file that forces the untrusted path, for local testing of the pinning flow. */
    static final String FORCE_UNTRUSTED_MARKER = "_debug.tls-untrusted";

    private static volatile Boolean forcedReported;
    private static volatile boolean forceDisabledForTesting;

    /** Host and key pairs that passed the platform chain check, host name included, in this session. */
    private static final Set<String> CA_AUTHENTICATED_FOR_HOST = ConcurrentHashMap.newKeySet();

    public PinningTrustManager(PinStore pins) {
        this(defaultTrustManager(), pins);
    }

    /** Test seam: supply the platform delegate instead of reading the real trust store. */
    PinningTrustManager(X509ExtendedTrustManager delegate, PinStore pins) {
        this.delegate = delegate;
        this.pins = pins;
    }

    private static X509ExtendedTrustManager defaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509ExtendedTrustManager extended) {
                    return extended;
                }
            }
            throw new IllegalStateException("no X509ExtendedTrustManager in the default TrustManagerFactory");
        } catch (Exception problem) {
            throw new IllegalStateException("cannot initialise the default trust manager", problem);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        String host = null;
        int port = -1;
        boolean nameChecked = false;
        if (socket instanceof SSLSocket ssl) {
            host = ssl.getHandshakeSession() != null ? ssl.getHandshakeSession().getPeerHost() : null;
            port = ssl.getPort();
            nameChecked = ssl.getSSLParameters().getEndpointIdentificationAlgorithm() != null;
        }
        decide(chain, host, port, nameChecked, () -> delegate.checkServerTrusted(chain, authType, socket));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        String host = engine != null ? engine.getPeerHost() : null;
        int port = engine != null ? engine.getPeerPort() : -1;
        boolean nameChecked = engine != null && engine.getSSLParameters().getEndpointIdentificationAlgorithm() != null;
        decide(chain, host, port, nameChecked, () -> delegate.checkServerTrusted(chain, authType, engine));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // No handshake context ⇒ no host to pin against; plain platform check only.
        delegate.checkServerTrusted(chain, authType);
    }

    private void decide(X509Certificate[] chain, String host, int port, boolean nameChecked, PlatformCheck validate)
            throws CertificateException {
        CertificateException chainFailure = null;
        try {
            validate.run();
        } catch (CertificateException rejected) {
            chainFailure = rejected;
        }
        if (chainFailure == null && forceUntrusted()) {
            chainFailure = new CertificateException("treated as untrusted because " + FORCE_UNTRUSTED_MARKER + " is present");
        }
        X509Certificate server = chain != null && chain.length > 0 ? chain[0] : null;
        String normalisedHost = host == null ? null : host.toLowerCase(Locale.ROOT);

        if (chainFailure == null) {
            // CA-validated. Accept, and keep the key in memory.
            NorvivexTls.rememberCaAuthenticatedKey(server);
            if (server != null && normalisedHost != null && nameChecked) {
                CA_AUTHENTICATED_FOR_HOST.add(hostKey(normalisedHost, server));
                CertificatePin known = pins.find(normalisedHost);
                if (known != null && !known.matches(server)) {
                    // The stored pin is outdated: replace it with the CA-validated key.
                    pins.save(normalisedHost, CertificatePin.of(server, System.currentTimeMillis()));
                }
            }
            return;
        }

        TlsTrustFailure failure = classify(chainFailure);

        // The same key was already CA-authenticated for this host in this session.
        if (NorvivexTls.isCaAuthenticatedKey(server) && server != null && normalisedHost != null
                && CA_AUTHENTICATED_FOR_HOST.contains(hostKey(normalisedHost, server))) {
            NorvivexTls.reportKeyMatchOnce(host, "server", failure);
            return;
        }

        if (!TlsPolicy.allowUserExceptions()) {
            logger.warn("TLS: rejecting {}:{} ({}) - user exceptions are disabled by policy", host, port, failure);
            throw new TlsTrustException(failure, host, port, chain, null, chainFailure);
        }

        if (server == null || normalisedHost == null) {
            // Nothing to pin or to key a decision on: reject.
            throw new TlsTrustException(failure, host, port, chain, null, chainFailure);
        }

        CertificatePin known = pins.find(normalisedHost);
        if (known == null) {
            // The user already approved this key for this host in this session.
            if (NorvivexTls.isUserApprovedKey(normalisedHost, server)) {
                NorvivexTls.reportKeyMatchOnce(host, "server", failure);
                return;
            }
            // Nothing on file: reject so the user can be asked.
            throw new TlsTrustException(failure, host, port, chain, null, chainFailure);
        }
        if (known.matches(server)) {
            // The stored pin matches the presented key.
            logger.warn("TLS: {}:{} accepted on a user-approved key pin ({}); chain check said {}",
                    host, port, known.getSubject(), failure);
            NorvivexTls.rememberUserApprovedKey(normalisedHost, server);
            return;
        }
        // The key changed: reject with the stored pin attached.
        throw new TlsTrustException(TlsTrustFailure.PINNED_KEY_CHANGED, host, port, chain, known, chainFailure);
    }

    private static String hostKey(String host, X509Certificate server) {
        return host + '\n' + Base64.getEncoder().encodeToString(server.getPublicKey().getEncoded());
    }

    static void disableForceForTesting(boolean disabled) {
        forceDisabledForTesting = disabled;
        forcedReported = null;
    }

    private static boolean forceUntrusted() {
        if (forceDisabledForTesting) {
            return false;
        }
        // The marker is looked up in the current directory and in the log
        // subdirectory of the working directory.
        File found = firstExisting(
                new File(System.getProperty("user.dir", "."), FORCE_UNTRUSTED_MARKER),
                logDirMarker());
        if (found != null && !Boolean.TRUE.equals(forcedReported)) {
            // Reported once per run.
            forcedReported = Boolean.TRUE;
            logger.warn("TLS: {} found - every server certificate will be treated as untrusted. "
                    + "Delete the file to go back to real validation.", found.getAbsolutePath());
        }
        return found != null;
    }

    private static File logDirMarker() {
        try {
            return new File(WorkingDirectoryManager.getInstance().getPath()
                    + File.separatorChar + "log", FORCE_UNTRUSTED_MARKER);
        } catch (Exception noWorkingDirectory) {
            return null;
        }
    }

    private static File firstExisting(File... candidates) {
        for (File candidate : candidates) {
            try {
                if (candidate != null && candidate.exists()) {
                    return candidate;
                }
            } catch (SecurityException ignored) {
            }
        }
        return null;
    }

    /** Maps a platform validation failure onto {@link TlsTrustFailure}. */
    static TlsTrustFailure classify(Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof CertificateExpiredException) {
                return TlsTrustFailure.EXPIRED;
            }
            if (cause instanceof CertificateNotYetValidException) {
                return TlsTrustFailure.NOT_YET_VALID;
            }
            if (cause instanceof CertPathValidatorException) {
                CertPathValidatorException.Reason reason = ((CertPathValidatorException) cause).getReason();
                if (reason == CertPathValidatorException.BasicReason.EXPIRED) {
                    return TlsTrustFailure.EXPIRED;
                }
                if (reason == CertPathValidatorException.BasicReason.NOT_YET_VALID) {
                    return TlsTrustFailure.NOT_YET_VALID;
                }
            }
            if (isHostnameComplaint(cause.getMessage())) {
                return TlsTrustFailure.HOSTNAME_MISMATCH;
            }
            if (cause.getCause() == cause) {
                break;
            }
        }
        return TlsTrustFailure.UNTRUSTED_ISSUER;
    }

    private static boolean isHostnameComplaint(String message) {
        if (message == null) {
            return false;
        }
        String m = message.toLowerCase(Locale.ROOT);
        return m.contains("no subject alternative names")
                || m.contains("no name matching")
                || m.contains("does not match")
                || m.contains("doesn't match");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client certificates are checked by the platform's rules only.
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        delegate.checkClientTrusted(chain, authType, socket);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        delegate.checkClientTrusted(chain, authType, engine);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }

    /** The platform chain check, run inside {@code decide} so its failure can be caught. */
    private interface PlatformCheck {
        void run() throws CertificateException;
    }
}
