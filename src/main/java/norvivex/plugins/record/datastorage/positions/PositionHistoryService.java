/*
 * Watches user updates and turns each changed GPS position into a stored row. onUserUpdated
 * compares the new position with the last one stored for that user and skips repeats, then creates
 * the row and tells the listeners. lastPositions is shared state; stop clears it, so after a
 * restart each user's current position is stored again.
 */
package norvivex.plugins.record.datastorage.positions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.restriction.Restriction;
import norvivex.model.User;
import norvivex.plugins_common.local_map.position.GpsPosition;
import norvivex.service.NorvivexService;

/**
 * Records the positions received for users while position recording is on: each new position a
 * user update carries is stored once and the listeners told.
 */
public class PositionHistoryService implements NorvivexService.UserObserver {

    private static final Logger logger = LoggerFactory.getLogger(PositionHistoryService.class.getName());

    private final PositionHistoryRepository repository = new PositionHistoryRepository();
    private final List<PositionHistoryServiceListener> listeners = new CopyOnWriteArrayList<>();
    /** The last position stored per user id. */
    private final Map<Integer, GpsPosition> lastPositions = new ConcurrentHashMap<>();
    private final BooleanSupplier recordGpsEnabled;

    public PositionHistoryService(BooleanSupplier recordGpsEnabled) {
        this.recordGpsEnabled = recordGpsEnabled;
    }

    public void start() {
        Globals.SERVICE.getUserManager().registerUserObserver(this);
    }

    public void stop() {
        Globals.SERVICE.getUserManager().unregisterUserObserver(this);
        lastPositions.clear();
    }

    public void addListener(PositionHistoryServiceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PositionHistoryServiceListener listener) {
        listeners.remove(listener);
    }

    public List<PositionHistory> get(Restriction<PositionHistory> restriction) {
        return repository.get(restriction);
    }

    @Override
    public void onUserUpdated(User user) {
        GpsPosition position = user.getGpsPosition();
        // Positions are compared with GpsPosition.equals. While recording is off, the method
        // returns before remembering anything.
        if (position == null || position.equals(lastPositions.get(user.getId())) || !recordGpsEnabled.getAsBoolean()) {
            return;
        }
        // The position is remembered before the write, so if create throws, the error is logged
        // and the same position is not retried until it changes.
        lastPositions.put(user.getId(), position);
        try {
            PositionHistory positionHistory = new PositionHistory(ConnectionUtil.HOST_HASH, user.getId(),
                    System.currentTimeMillis(), position.getLatitude(), position.getLongitude());
            repository.create(positionHistory);
            listeners.forEach(listener -> listener.onPositionHistoryCreated(positionHistory));
        } catch (Exception e) {
            logger.error(ExceptionUtils.buildStackTrace(e));
        }
    }
}
