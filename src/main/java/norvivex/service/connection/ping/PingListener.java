/*
 * Keeps the connection service's liveness checks fed from two sources: ping events arriving on the
 * stream, and a periodic REST ping. The REST ping is scheduled when the stream connects and
 * cancelled when it drops or fails to connect. Each REST ping's outcome is reported back to the
 * service as a success or a failure.
 */
package norvivex.service.connection.ping;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ticker.Ticker;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;

/**
 * Feeds the liveness watchdog of {@link ConnectionService}: each "ping" event of the stream counts
 * as a received ping, and while the stream is up a REST ping ({@link PingRequest}) runs every ping
 * period.
 */
public class PingListener implements ConnectionServiceListener {
    private static final Logger logger = LoggerFactory.getLogger(PingListener.class.getName());

    /** Name of the stream's keep-alive event. */
    public static final String PING_EVENT = "ping";

    private final ConnectionService connectionService;
    /**
     * The scheduled REST ping task, or null while disconnected; it is only replaced under this
     * object's lock.
     */
    private Future<?> restPing;

    public PingListener(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    @Override
    public void onDataReceived(String type, String data) {
        if (PING_EVENT.equals(type)) {
            connectionService.ssePingReceived();
        }
    }

    @Override
    public synchronized void onConnected() {
        // Cancels any task left from an earlier connection, so a reconnect never runs two ping
        // loops side by side.
        Ticker.stop(restPing);
        long period = connectionService.getPingPeriod();
        restPing = Ticker.startDaemon(this::sendRestPing, period, period);
    }

    @Override
    public synchronized void onDisconnected() {
        Ticker.stop(restPing);
        restPing = null;
    }

    @Override
    public void onFailedToConnect() {
        onDisconnected();
    }

    private void sendRestPing() {
        String token = connectionService.getToken();
        // No ping is sent while there is no usable token: none yet, one still being requested, or
        // a failed token request.
        if (token == null || ConnectionService.TOKEN_FLAG_REQUESTED.equals(token)
                || ConnectionService.TOKEN_FLAG_ERROR.equals(token)) {
            return;
        }
        PingRequest request = new PingRequest(
                String.format("%s://%s", connectionService.getProtocol(), connectionService.getHost()),
                connectionService.getPort(), token);
        request.setResultCallback(status -> {
            // Only 2xx answers count as success; any other status is logged and reported as a
            // failed ping.
            if (status >= 200 && status < 300) {
                connectionService.restPingSucceeded();
            } else {
                logger.warn("REST ping answered {}", status);
                connectionService.restPingFailed();
            }
        });
        request.setFailureCallback(connectionService::restPingFailed);
        request.execute();
    }
}
