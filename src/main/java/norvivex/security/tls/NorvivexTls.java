package norvivex.security.tls;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared client TLS context. Its trust decisions are made by
 * {@link PinningTrustManager}; this class also holds the session-wide record
 * of accepted keys and asks the user through {@link TlsTrustPrompt}.
 */
public final class NorvivexTls {

    private static final Logger logger = LoggerFactory.getLogger(NorvivexTls.class.getName());

    /** Endpoint identification algorithm set on created sockets and engines. */
    private static final String IDENTITY_ALGORITHM = "HTTPS";

    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new DefaultHostnameVerifier();

    /**
     * SPKI digests of keys the platform trust store already authenticated this
     * session. Held in memory only.
     */
    private static final Set<String> caAuthenticatedKeys = ConcurrentHashMap.newKeySet();

    /**
     * Host and SPKI digest of keys accepted this session on a matching
     * user-approved pin of that host from {@link #pinStore}.
     */
    private static final Set<String> userApprovedKeys = ConcurrentHashMap.newKeySet();

    /** Where pins are stored; global, keyed by host. Swappable for tests. */
    private static volatile PinStore pinStore = new GlobalPinStore();

    private static volatile SSLContext context;

    private static volatile X509ExtendedTrustManager trustManager;

    private static volatile TlsTrustPrompt prompt;

    private static volatile X509ExtendedTrustManager testDelegate;

    /**
     * Key matches are reported once per host and channel, policy blocks once
     * per host, so a host that keeps connecting is not reported over and over.
     */
    private static final Set<String> reportedKeyMatches = ConcurrentHashMap.newKeySet();
    private static final Set<String> reportedBlocks = ConcurrentHashMap.newKeySet();

    private NorvivexTls() {
    }

    /** The UI publishes its confirmation dialog here. */
    public static void setPrompt(TlsTrustPrompt trustPrompt) {
        prompt = trustPrompt;
    }

    /** The pin store the trust decisions read and write. */
    public static PinStore pinStore() {
        return pinStore;
    }

    /** Registers the exact key CA chain validation accepted this session. */
    static void rememberCaAuthenticatedKey(X509Certificate certificate) {
        if (certificate != null) {
            caAuthenticatedKeys.add(CertificatePin.spkiSha256(certificate));
        }
    }

    /** Registers a key accepted on a user-approved pin of the host, so other channels to it stay quiet. */
    static void rememberUserApprovedKey(String host, X509Certificate certificate) {
        if (certificate != null) {
            userApprovedKeys.add(host + '\n' + CertificatePin.spkiSha256(certificate));
        }
    }

    static boolean isCaAuthenticatedKey(X509Certificate certificate) {
        return certificate != null && caAuthenticatedKeys.contains(CertificatePin.spkiSha256(certificate));
    }

    static boolean isUserApprovedKey(String host, X509Certificate certificate) {
        return certificate != null && userApprovedKeys.contains(host + '\n' + CertificatePin.spkiSha256(certificate));
    }

    /** Forgets which hosts were already reported as blocked by policy, so they are reported again. */
    public static void forgetBlockReports() {
        reportedBlocks.clear();
    }

    /**
     * Discards every cached client session, so the next connection runs the
     * trust decision again instead of resuming an established session.
     */
    public static void invalidateSessions() {
        SSLContext local = context;
        if (local == null) {
            return;
        }
        SSLSessionContext sessions = local.getClientSessionContext();
        Enumeration<byte[]> ids = sessions.getIds();
        int dropped = 0;
        while (ids.hasMoreElements()) {
            SSLSession session = sessions.getSession(ids.nextElement());
            if (session != null) {
                session.invalidate();
                dropped++;
            }
        }
        if (dropped > 0) {
            logger.warn("TLS: dropped {} cached session(s) so the trust decision is taken again", dropped);
        }
    }

    /** Reports, at most once per host and channel, a channel accepted on the strength of a key already seen. */
    static void reportKeyMatchOnce(String host, String channel, TlsTrustFailure failure) {
        if (host != null && reportedKeyMatches.add(host + "|" + channel)) {
            logger.warn("TLS: {} at {} did not validate ({}), but presents the key of a server already "
                    + "authenticated in this session - accepted", channel, host, failure);
        }
    }

    public static SSLContext context() {
        SSLContext local = context;
        if (local == null) {
            synchronized (NorvivexTls.class) {
                local = context;
                if (local == null) {
                    local = build();
                    context = local;
                }
            }
        }
        return local;
    }

    public static SSLSocketFactory socketFactory() {
        return context().getSocketFactory();
    }

    public static X509ExtendedTrustManager trustManager() {
        context();
        return trustManager;
    }

    private static SSLContext build() {
        try {
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            X509ExtendedTrustManager delegate = testDelegate;
            PinningTrustManager trust = delegate == null
                    ? new PinningTrustManager(pinStore)
                    : new PinningTrustManager(delegate, pinStore);
            ctx.init(null, new TrustManager[]{trust}, new SecureRandom());
            trustManager = trust;
            return ctx;
        } catch (Exception problem) {
            throw new IllegalStateException("cannot build the TLS context", problem);
        }
    }

    /**
     * A client-mode socket with the server identity checked against the name
     * it connects to.
     */
    public static SSLSocket createSocket(String host, int port) throws IOException {
        SSLSocket socket = (SSLSocket) socketFactory().createSocket(host, port);
        socket.setUseClientMode(true);
        SSLParameters parameters = socket.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm(IDENTITY_ALGORITHM);
        socket.setSSLParameters(parameters);
        return socket;
    }

    /** A client-mode engine with the same endpoint identification as {@link #createSocket}. */
    public static SSLEngine createEngine(String host, int port) {
        SSLEngine engine = context().createSSLEngine(host, port);
        engine.setUseClientMode(true);
        SSLParameters parameters = engine.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm(IDENTITY_ALGORITHM);
        engine.setSSLParameters(parameters);
        return engine;
    }

    /**
     * Hostname verifier for HTTP clients.
     *
     * <p>The default verifier runs first. A name mismatch is then tolerated
     * only when user exceptions are allowed and the peer key matches the pin
     * stored for this host or was accepted on a user-approved pin of this host
     * in this session. A key CA-authenticated for another name does not suffice.
     * Nothing is written to the pin store here.
     */
    public static HostnameVerifier hostnameVerifier() {
        return (hostname, session) -> {
            if (DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session)) {
                return true;
            }
            X509Certificate peer;
            try {
                Certificate[] chain = session.getPeerCertificates();
                peer = chain.length > 0 && chain[0] instanceof X509Certificate
                        ? (X509Certificate) chain[0] : null;
            } catch (SSLPeerUnverifiedException noChain) {
                return false;
            }
            if (peer == null) {
                return false;
            }
            if (isCaAuthenticatedKey(peer)) {
                logger.warn("TLS: name mismatch for {} - key was CA-authenticated for another name only", hostname);
            }
            if (!TlsPolicy.allowUserExceptions()) {
                return false;
            }
            String host = hostname == null ? null : hostname.toLowerCase(Locale.ROOT);
            CertificatePin known = pinStore.find(host);
            if (known != null && known.matches(peer)) {
                logger.warn("TLS: name mismatch for {} overridden by a user-approved key pin", hostname);
                return true;
            }
            if (isUserApprovedKey(host, peer)) {
                // No pin for this host now, but the key was accepted on a
                // user-approved pin of this host in this session.
                reportKeyMatchOnce(hostname, "HTTP endpoint", TlsTrustFailure.HOSTNAME_MISMATCH);
                return true;
            }
            return false;
        };
    }

    /**
     * Asks the user whether the refused certificate may be trusted and,
     * if so, pins it. Returns {@code true} when the connection may proceed.
     * When user exceptions are disabled by policy, the prompt is only told
     * once per host that the connection was blocked.
     */
    public static boolean confirmAndPin(TlsTrustException failure) {
        if (!TlsPolicy.allowUserExceptions()) {
            logger.warn("TLS: not offering an exception for {}:{} ({}) - disabled by policy",
                    failure.getHost(), failure.getPort(), failure.getFailure());
            TlsTrustPrompt blocked = prompt;
            if (blocked != null && reportedBlocks.add(String.valueOf(failure.getHost()))) {
                blocked.reportBlocked(failure);
            }
            return false;
        }
        TlsTrustPrompt local = prompt;
        X509Certificate certificate = failure.getServerCertificate();
        if (local == null || certificate == null) {
            logger.warn("TLS: {}:{} rejected ({}) and there is no one to ask",
                    failure.getHost(), failure.getPort(), failure.getFailure());
            return false;
        }
        if (!local.confirm(failure)) {
            return false;
        }
        pinStore.save(failure.getHost(), CertificatePin.of(certificate, System.currentTimeMillis()));
        return true;
    }

    /** Resets all static state. Intended for tests. */
    static synchronized void resetForTesting(PinStore store, X509ExtendedTrustManager delegate) {
        pinStore = store == null ? new GlobalPinStore() : store;
        testDelegate = delegate;
        context = null;
        prompt = null;
        caAuthenticatedKeys.clear();
        userApprovedKeys.clear();
        reportedKeyMatches.clear();
        reportedBlocks.clear();
        PinningTrustManager.disableForceForTesting(true);
    }

    /** Presented to the user when a connection's identity cannot be established. */
    public interface TlsTrustPrompt {

        /**
         * {@code true} pins the certificate and lets the connection proceed,
         * {@code false} rejects it.
         */
        boolean confirm(TlsTrustException failure);

        /** Told instead of asked, when {@link TlsPolicy#allowUserExceptions()} forbids the decision. */
        void reportBlocked(TlsTrustException failure);
    }
}
