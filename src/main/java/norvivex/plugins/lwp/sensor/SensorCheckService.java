/*
 * Runs through the lifecycle init, start, stop, reset. init registers with LwpUserService, start
 * runs a timer that asks for the user list, and every answer comes back through
 * onLwpUsersReceived. There each watched user's check time is compared with the last one seen in
 * lastSeenChecks, and only a change reaches the listener. addListener seeds that baseline from the
 * list already held, so the first reload reports nothing when the time is unchanged.
 */
package norvivex.plugins.lwp.sensor;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import norvivex.dc.common.ticker.Ticker;
import norvivex.plugins.lwp.user.LwpUserService;
import norvivex.plugins.lwp.user.LwpUserServiceListener;
import norvivex.plugins.lwp.user.ServerLwpUser;
import norvivex.service.LifecycleService;

/**
 * Watches the last sensor check time of the users someone listens to. While a listener is
 * registered the LWP user list is reloaded every few seconds; each change of a watched user's check
 * time is reported to that user's listener.
 */
public class SensorCheckService implements LifecycleService, LwpUserServiceListener {

    static final long POLL_PERIOD_MS = 5000;

    private final LwpUserService lwpUserService;
    private final Map<Integer, SensorCheckServiceListener> listeners = new ConcurrentHashMap<>();
    /**
     * The check time last seen per watched user; "" stands for a user without a check time.
     */
    private final Map<Integer, String> lastSeenChecks = new ConcurrentHashMap<>();
    private Future<?> pollTask;

    public SensorCheckService(LwpUserService lwpUserService) {
        this.lwpUserService = lwpUserService;
    }

    @Override
    public void init() {
        lwpUserService.addListener(this);
    }

    @Override
    public void start() {
        // Stops any earlier timer first, so calling start twice leaves only one poller.
        Ticker.stop(pollTask);
        pollTask = Ticker.start(() -> {
            // The timer keeps running when there are no listeners, but sends no request then.
            if (!listeners.isEmpty()) {
                lwpUserService.requestLwpUsers();
            }
        }, POLL_PERIOD_MS, POLL_PERIOD_MS);
    }

    @Override
    public void stop() {
        Ticker.stop(pollTask);
        pollTask = null;
    }

    @Override
    public void reset() {
        // Does not touch the timer; stop is what ends it.
        lwpUserService.removeListener(this);
        listeners.clear();
        lastSeenChecks.clear();
    }

    /**
     * One listener per user; a new one replaces the old.
     */
    public void addListener(int lwpUserId, SensorCheckServiceListener listener) {
        listeners.put(lwpUserId, listener);
        for (ServerLwpUser user : lwpUserService.getAllLwpUsers()) {
            if (user.getUserId() == lwpUserId) {
                // If the user is not in the list yet, no baseline is stored. The first reload that
                // contains the user then reports it, since a null previous value never equals a
                // check string.
                lastSeenChecks.put(lwpUserId, Objects.toString(user.getLastSensorCheck(), ""));
            }
        }
    }

    public void removeListener(int lwpUserId) {
        listeners.remove(lwpUserId);
        // Dropping the baseline too means a later addListener starts from the current list again.
        lastSeenChecks.remove(lwpUserId);
    }

    @Override
    public void onLwpUsersReceived(List<ServerLwpUser> lwpUsers) {
        for (ServerLwpUser user : lwpUsers) {
            SensorCheckServiceListener listener = listeners.get(user.getUserId());
            if (listener == null) {
                continue;
            }
            String check = Objects.toString(user.getLastSensorCheck(), "");
            // put stores the new value and returns the old one in one step. With a baseline of ""
            // and a reloaded time of "", nothing is reported; with no baseline, the listener is
            // called.
            String previous = lastSeenChecks.put(user.getUserId(), check);
            if (!check.equals(previous)) {
                listener.onSensorCheckUpdated(user);
            }
        }
    }
}
