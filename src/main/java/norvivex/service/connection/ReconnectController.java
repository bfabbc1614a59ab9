package norvivex.service.connection;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Controls reconnect timing and authorization retry behavior for {@link ConnectionService}.
 */
public class ReconnectController implements ConnectionServiceListener {

    private static final int MAX_AUTH_DELAY = 1 * 60 * 1000; // 1 minute

    private final ConnectionService connectionService;
    private boolean started;

    /**
     * Timer that schedules the next connect attempt after a failed connect or a disconnect.
     */
    private Timer authTimer;

    /**
     * Delay in milliseconds before the next reconnect attempt.
     */
    private int authDelay = 0;

    public ReconnectController(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    /**
     * Starts reconnect control loop.
     */
    public void start() {
        started = true;
    }

    /**
     * Stops reconnect control loop.
     */
    public void stop() {
        started = false;
        stopConnectTimer();
    }

    @Override
    public void onFailedToConnect() {
        // Events before start or after stop are ignored.
        if (!started) {
            return;
        }
        startConnectTimer();
    }

    @Override
    public void onConnected() {
        if (!started) {
            return;
        }
        stopConnectTimer();
    }

    @Override
    public void onDisconnected() {
        if (!started) {
            return;
        }
        startConnectTimer();
    }

    private void startConnectTimer() {
        // Only one retry is pending; a new failure or disconnect replaces it.
        if (authTimer != null) {
            authTimer.cancel();
            authTimer = null;
        }
        // The delay doubles per scheduled attempt from 1 000 ms: 1 000, 2 000, 4 000 up to 32 000,
        // then 60 000 from the seventh attempt on. stopConnectTimer resets it to 0.
        authDelay = Math.min(Math.max(authDelay * 2, 1000), MAX_AUTH_DELAY);
        // A daemon thread, so a pending retry does not keep the JVM running.
        authTimer = new Timer("authTimer", true);
        authTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // If a connect flow is still running, this call reports a failure, which schedules
                // the next retry with a longer delay.
                connectionService.connect();
            }
        }, authDelay);
    }

    private void stopConnectTimer() {
        if (authTimer != null) {
            authTimer.cancel();
            authTimer = null;
        }
        authDelay = 0;
    }
}
