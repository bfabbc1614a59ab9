/*
 * Connection listener that logs each step of the server session at warn level and reacts to
 * exactly one pushed event type. Connect attempts log the host and port read from the service
 * given to the constructor; every other event type is ignored.
 */
package norvivex.plugins.connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;

/**
 * Follows the server session of the connection plugin: logs its state changes and ends the whole
 * console session when the server sends the {@value #FORCE_DISCONNECT_EVENT} event.
 */
public class ConnectionManager implements ConnectionServiceListener {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionManager.class.getName());

    /** Server event telling this console to log out (for example the user was disabled). */
    public static final String FORCE_DISCONNECT_EVENT = "force_disconnect";

    private final ConnectionService connectionService;

    public ConnectionManager(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    @Override
    public void onTryToConnect() {
        logger.warn("Server session: connecting to {}:{}", connectionService.getHost(), connectionService.getPort());
    }

    @Override
    public void onConnected() {
        logger.warn("Server session: event stream connected");
    }

    @Override
    public void onFailedToConnect() {
        logger.warn("Server session: connect failed");
    }

    @Override
    public void onDisconnected() {
        logger.warn("Server session: event stream closed");
    }

    @Override
    public void onDataReceived(String type, String data) {
        // The constant is the receiver of equals, so a null type simply fails the test.
        if (FORCE_DISCONNECT_EVENT.equals(type)) {
            logger.warn("Server asked this console to disconnect: {}", data);
            // Uses the global service, not the connectionService field, to end the session.
            Globals.SERVICE.disconnect();
        }
    }
}
