/*
 * Callbacks for the whole session. All of them are no-ops by default, so an implementer overrides
 * only the events it handles.
 */
package norvivex.service.connection;

/**
 * Told about the server session of {@link ConnectionService} (authorisation and event stream) and
 * about every server event. Listeners override what they need.
 */
public interface ConnectionServiceListener {
    default void onTryToConnect() {
    }

    default void onConnected() {
    }

    default void onFailedToConnect() {
    }

    default void onDisconnected() {
    }

    /**
     * Unlike ConnectionListener, this gets no Connection, only the event name and its data.
     */
    default void onDataReceived(String type, String data) {
    }
}
