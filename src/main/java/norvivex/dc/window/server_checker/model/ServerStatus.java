package norvivex.dc.window.server_checker.model;

/** Result of a reachability check of a server. */
public enum ServerStatus {
    /** A TLS connection was made (or failed only on certificate trust). */
    SERVER_ON,
    /** The host is unknown, refused the connection or the handshake failed. */
    SERVER_OFF
}
