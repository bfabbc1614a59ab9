/*
 * Owns one TLS link at a time. open performs the handshake, with at most one user prompt for a
 * refused certificate, then starts a daemon reader that feeds frames to the listener until the
 * stream fails. send may be called from any thread and locks on the output stream. close and
 * failed writes only shut the socket, and the reader alone reports the end through onClosed. The
 * volatile fields are shared between caller threads and the reader.
 */
package norvivex.service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.security.tls.NorvivexTls;
import norvivex.security.tls.TlsTrustException;

/**
 * The dispatcher link: one TLS socket (through {@link NorvivexTls}) carrying {@link MessageFraming}
 * frames both ways. A reader thread hands each received frame to the listener.
 */
public class NorvivexConnection {
    private static final Logger logger = LoggerFactory.getLogger(NorvivexConnection.class.getName());

    /** Without any frame for this long the link counts as dead. */
    static final long ALIVE_TIMEOUT_MS = 30_000;

    public interface Listener {
        /** Called on the reader thread for every frame. */
        void onFrame(MessageFraming.Frame frame);

        /** Called once when the link closes; cause is null for a close asked for by this side. */
        void onClosed(Exception cause);
    }

    /** The TLS trust of the server was refused (by the user or by policy). */
    public static class TrustRefusedException extends IOException {
        public TrustRefusedException(TlsTrustException cause) {
            super(cause.getMessage(), cause);
        }
    }

    /**
     * Null when no link is open; the reader compares it with its own socket to tell whether a
     * newer link has replaced it.
     */
    private volatile SSLSocket socket;
    private volatile DataOutputStream out;
    /**
     * Set by close before the socket is shut, so the reader reports a requested close with a null
     * cause.
     */
    private volatile boolean closing;
    /**
     * Time of the last received frame; isConnectionAlive measures its window from here.
     */
    private volatile long lastReceived;

    /**
     * Opens the link and starts reading. A certificate the trust manager refuses is offered to the
     * user once (NorvivexTls.confirmAndPin); if approved the handshake is tried again. Blocks, so it
     * must not run on the JavaFX thread.
     */
    public synchronized void open(String host, int port, Listener listener) throws IOException {
        // Any previous link is closed first, so its reader ends.
        close();
        SSLSocket opened = handshake(host, port, true);
        socket = opened;
        closing = false;
        // Starting the clock at open keeps a fresh link from counting as dead before its first
        // frame arrives.
        lastReceived = System.currentTimeMillis();
        out = new DataOutputStream(new BufferedOutputStream(opened.getOutputStream()));
        DataInputStream in = new DataInputStream(new BufferedInputStream(opened.getInputStream()));
        // The reader gets its own socket and stream rather than the fields, so it can still clean
        // up after a newer open has replaced them.
        Thread reader = new Thread(() -> readLoop(opened, in, listener), "NorvivexLinkReader");
        reader.setDaemon(true);
        reader.start();
    }

    private SSLSocket handshake(String host, int port, boolean mayAsk) throws IOException {
        SSLSocket candidate = NorvivexTls.createSocket(host, port);
        try {
            candidate.startHandshake();
            return candidate;
        } catch (IOException failure) {
            // The failed socket is closed before any prompt, so it is not left open while the user
            // decides.
            closeQuietly(candidate);
            TlsTrustException trust = TlsTrustException.unwrap(failure);
            if (trust == null) {
                throw failure;
            }
            // mayAsk is false on the retry, so the user is asked at most once and a second trust
            // failure ends in TrustRefusedException.
            if (mayAsk && NorvivexTls.confirmAndPin(trust)) {
                return handshake(host, port, false);
            }
            throw new TrustRefusedException(trust);
        }
    }

    private void readLoop(SSLSocket own, DataInputStream in, Listener listener) {
        Exception cause = null;
        try {
            while (true) {
                // The loop ends only through an IOException, which includes EOF and the error
                // raised when another thread closes the socket.
                MessageFraming.Frame frame = MessageFraming.read(in);
                lastReceived = System.currentTimeMillis();
                try {
                    listener.onFrame(frame);
                } catch (RuntimeException failure) {
                    // A handler failure is logged and the loop goes on, so one bad frame does not
                    // drop the link.
                    logger.error("Handling of a {} frame failed", frame.type(), failure);
                }
            }
        } catch (IOException failure) {
            cause = failure;
        }
        boolean asked = closing;
        closeQuietly(own);
        // The fields are cleared only if this is still the current link, so a newer link set up by
        // open is not wiped.
        if (socket == own) {
            socket = null;
            out = null;
        }
        listener.onClosed(asked ? null : cause);
    }

    /** Sends one frame; a failing write closes the link (the reader then reports it). */
    public void send(MessageType type, byte[] payload) {
        // The volatile field is read once, so the null check and the write use the same stream.
        DataOutputStream stream = out;
        if (stream == null) {
            logger.warn("Not connected - {} not sent", type);
            return;
        }
        try {
            synchronized (stream) {
                MessageFraming.write(stream, type, payload);
            }
        } catch (IOException failure) {
            logger.warn("Sending {} failed: {}", type, failure.getMessage());
            // A failed write does not set closing, so the reader fails on the closed socket and
            // reports it with a non-null cause.
            closeQuietly(socket);
        }
    }

    /** Closes the link; the listener is told with a null cause. */
    public void close() {
        SSLSocket current = socket;
        if (current != null) {
            closing = true;
            closeQuietly(current);
        }
    }

    /** Whether the link is open and a frame arrived within the last 30 s. */
    public boolean isConnectionAlive() {
        SSLSocket current = socket;
        // Example: after a frame at 10,000 ms the link is still alive at 39,999 ms and dead at
        // 40,000 ms.
        return current != null && !current.isClosed()
                && System.currentTimeMillis() - lastReceived < ALIVE_TIMEOUT_MS;
    }

    private static void closeQuietly(SSLSocket target) {
        if (target == null) {
            return;
        }
        try {
            target.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}
