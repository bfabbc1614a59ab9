/*
 * Callbacks for one event-stream Connection: the outcome of connecting, how it closed, idle
 * timeouts and each received event.
 */
package norvivex.service.connection;

/**
 * Told about the life of one event-stream {@link Connection}.
 */
public interface ConnectionListener {
    void onFailedToConnect(Connection connection);

    void onConnected(Connection connection);

    /**
     * Separates a close caused by a failure from the normal close reported by onConnectionClosed.
     */
    void onConnectionClosedByFailure(Connection connection);

    void onConnectionClosed(Connection connection);

    /** Nothing arrived on the stream for the idle period. */
    void onConnectionIdleTimeout(Connection connection);

    /** One server event: its name and data. */
    void onDataReceived(String type, String data);
}
