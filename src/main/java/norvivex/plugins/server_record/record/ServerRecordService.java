/*
 * Keeps the observable list of server recordings and missed-call journal entries, refreshing it
 * every 20 seconds once start has run. Each tick fetches the recorder state, and both its success
 * and failure paths call update, which starts a records request and a missed-call request. On the
 * JavaFX thread, results are matched against listed entries by equality: existing entries absorb
 * new data through apply, and new ones are reported to listeners. The list is then cut to the
 * configured maximum in the sorted view's order, and removed entries are reported too.
 */
package norvivex.plugins.server_record.record;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.ApplicationTypeUtil;
import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.ticker.Ticker;
import norvivex.dc.core.NorvivexDC;
import norvivex.model.User;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.remote_recording.GetServerRecordStateRequest;
import norvivex.plugins.event_journal.model.UserJournal;
import norvivex.plugins.event_journal.request.GetEventListRequest;
import norvivex.plugins.server_record.ServerRecordPlugin;
import norvivex.plugins.server_record.record.request.GetServerRecordsRequest;
import norvivex.plugins.server_record.view.list.ServerRecordListView;
import norvivex.plugins.server_record.view.list.ServerRecordListViewController;
import norvivex.service.ConnectionSettings;
import norvivex.service.LifecycleService;

public class ServerRecordService implements LifecycleService {
    private static final Logger logger = LoggerFactory.getLogger(ServerRecordService.class.getName());
    private static final int DEFAULT_HISTORY_LENGTH = 100;
    private static final String HISTORY_LENGTH_CONFIG_KEY = "max_list_len";
    private static final long RECORDS_UPDATE_PERIOD = 20 * 1000;

    /**
     * Last recorder state received, kept for other classes to read; written on each successful
     * state request.
     */
    public static volatile GetServerRecordStateRequest.ServerRecordingState SERVER_RECORDING_STATE = GetServerRecordStateRequest.ServerRecordingState.NOT_RECORDING;

    private final ObservableList<IServerRecord> records = FXCollections.observableArrayList();
    private final Comparator<IServerRecord> comparator = new ServerRecordComparator(true);
    /**
     * Sorted view over records, used by truncateRecords to choose which entries to drop.
     */
    private final SortedList<IServerRecord> sorted = new SortedList<>(records, comparator);

    /**
     * Listeners are held in a copy-on-write set, so iterating them while one is added or removed
     * works over a stable snapshot.
     */
    private final Set<ServerRecordServiceListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Read by request callbacks to drop responses that arrive after stop.
     */
    private volatile boolean started;
    private int maxRecordCount;

    /**
     * Non-null while a records request is in flight; update and updateRecords skip their work
     * while it is set, and both request callbacks clear it.
     */
    private volatile GetServerRecordsRequest getRecsRequest = null;
    private Future<?> updateTicker;
    /** The state error last shown; the 20 s refresh shows it again only after a success or another error. */
    private volatile String shownStateError;

    @Override
    public void init() {
        Comparator<IServerRecord> c = new ServerRecordComparator(true);
    }

    @Override
    public void start() {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        String maxRecordCountString = currentUser.getConfigOrDefault(HISTORY_LENGTH_CONFIG_KEY, String.valueOf(DEFAULT_HISTORY_LENGTH));
        try {
            // A missing config key yields the default string, and a non-numeric value falls back
            // to 100 with a warning.
            maxRecordCount = Integer.parseInt(maxRecordCountString);
        } catch (Exception ex) {
            maxRecordCount = DEFAULT_HISTORY_LENGTH;
            logger.warn(String.format("Config '%s=%s': unparseable number error: %s",
                    HISTORY_LENGTH_CONFIG_KEY, maxRecordCountString, ex.getMessage()));
        }

        started = true;
        // Any earlier ticker is passed to Ticker.stop before a new one is started with a 20 s
        // delay and period.
        Ticker.stop(updateTicker);
        updateTicker = Ticker.startDaemon(this::requestServerRecordingState, RECORDS_UPDATE_PERIOD, RECORDS_UPDATE_PERIOD);
    }

    @Override
    public void stop() {
        started = false;
        Ticker.stop(updateTicker);
    }

    @Override
    public void reset() {
        records.clear();
        listeners.clear();
    }

    public void update() {
        ConnectionSettings cs = NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
        // A blank first application setting gives server id 0; a non-blank, non-numeric one makes
        // parseInt throw.
        int serverId = Integer.parseInt(
                StringUtils.defaultIfBlank(cs.getApplicationSetting(0), "0"));
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        if (currentUser == null || getRecsRequest != null) {
            return;
        }
        updateRecords(serverId);
        // Only listeners that are list view controllers get their table refreshed here; others
        // learn of changes through the add and remove callbacks.
        listeners.forEach(listener -> {
            if (listener instanceof ServerRecordListViewController) {
                ServerRecordListView v = (ServerRecordListView) ((ServerRecordListViewController) listener).getView();
                v.tableUpdate();
            }
        });
    }

    private void updateRecords(int serverId) {
        final String url = RecorderConnectionUtil.getUrl();
        final User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        if (currentUser == null || getRecsRequest != null) {
            return;
        }
        ServerRecordPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(ServerRecordPlugin.class);
        // Marks the plugin as reading until either callback clears it.
        plugin.setReadingAs(true);
        getRecsRequest = new GetServerRecordsRequest(url, serverId, currentUser.getId(), maxRecordCount, ApplicationTypeUtil.isTFlex());
        getRecsRequest.setSuccessCallback(rcvRecords -> {
            getRecsRequest = null;
            plugin.setReadingAs(false);
            // A response that arrives after stop is dropped without touching the list.
            if (!started) {
                return;
            }
            Platform.runLater(() -> {
            final List<IServerRecord> addedRecords = new ArrayList<>();
            // search added records
            rcvRecords.forEach(record -> {
                // A received record equal to a listed one updates that entry in place via apply;
                // only unmatched ones are added.
                Optional<IServerRecord> found = records.stream()
                        .filter(r -> r.equals(record))
                        .findAny();
                if (found.isEmpty()) {
                    addedRecords.add(record);
                } else {
                    try {
                        found.get().apply(record);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            // records is changed and listeners are notified only inside runLater.
                // add records from server
                records.addAll(addedRecords);
                if (!addedRecords.isEmpty()) {
                    listeners.forEach(listener -> listener.onServerRecordsAdded(addedRecords));
                }
                // truncate records by count on top
                truncateRecords();
            });
        });
        getRecsRequest.setFailureCallback(err -> {
            // The log line runs before the field is cleared, so it still shows the failed request.
            logger.error(String.format("Unable to complete request: %s , %s", getRecsRequest, err));
            getRecsRequest = null;
            plugin.setReadingAs(false);
        });
        getRecsRequest.execute();

        // This missed-call request runs alongside the records request and is not held back by
        // getRecsRequest.
        GetEventListRequest request = new GetEventListRequest(ConnectionUtil.getServerUrl().toString(),
                currentUser.getId(), ConnectionPlugin.getConnectionService().getToken());
        request.setSuccessCallback(userJournals -> Platform.runLater(() -> {
            try {
                final List<IServerRecord> addedRecords = new ArrayList<>();
                // for each missed call journal search added records
                userJournals.forEach(jrnRec -> {
                    // Each journal entry is wrapped so it compares against listed entries by
                    // server id and journal id.
                    ServerRecordMissedFacade record = new ServerRecordMissedFacade(jrnRec);
                    Optional<IServerRecord> found = records.stream()
                            .filter(r -> r.equals(record))
                            .findAny();
                    if (found.isEmpty()) {
                        addedRecords.add(record);
                    } else {
                        try {
                            found.get().apply(record);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                    // add records from server
                    records.addAll(addedRecords);
                    if (!addedRecords.isEmpty()) {
                        listeners.forEach(listener -> listener.onServerRecordsAdded(addedRecords));
                    }
                    // truncate records by count on top
                    truncateRecords();
            } catch (Exception e) {
                // Any failure while merging journal entries is logged with the received list and
                // its stack trace.
                logger.warn(String.format("refreshData error: %s , uj=%s", e.getMessage(), userJournals));
                logger.warn(ExceptionUtils.buildStackTrace(e));
            }
        }));
        request.setFailureCallback(() -> logger.error("Cannot get missed calls!"));
        request.execute();
    }

    public void truncateRecords() {
        // Example: 130 entries with a maximum of 100 remove the first 30 in comparator order.
        int countToRemove = sorted.size() - maxRecordCount;
        if (countToRemove > 0) {
            // Copying fixes the chosen entries before the deferred removal; removeAll then drops
            // every listed element equal to any of them.
            List<IServerRecord> removed = new ArrayList<>(sorted.subList(0, countToRemove));
            Platform.runLater(() -> {
                records.removeAll(removed);
                listeners.forEach(listener -> listener.onServerRecordsRemoved(removed));
            });
        }
    }

    /**
     * Gets a copy of all server records
     */
    public List<IServerRecord> get() {
        return new ArrayList<>(records);
    }

    public void addListener(ServerRecordServiceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ServerRecordServiceListener listener) {
        listeners.remove(listener);
    }

    public void requestServerRecordingState() {
        GetServerRecordStateRequest getServerRecordStateRequest = new GetServerRecordStateRequest();
        getServerRecordStateRequest.setSuccessCallback(state -> {
            SERVER_RECORDING_STATE = state;
            // Clearing the shown error lets the same message be shown again if it recurs after
            // this success.
            shownStateError = null;
            update();
        });
        getServerRecordStateRequest.setFailureCallback((statusCode, errorMessage) -> {
            // The records and missed calls are refreshed without the state too.
            update();
            // A 422 status is neither logged nor shown as a notification.
            if (statusCode != null && statusCode == 422) {
                // status 422 is ignored
                return;
            }
            logger.error("Unable to retrieve recorder server state (status={}): {}", statusCode, errorMessage);
            // An error text equal to the last shown one is logged but not shown again, so the same
            // message on consecutive ticks notifies once.
            if (StringUtils.isNotBlank(errorMessage) && !errorMessage.equals(shownStateError)) {
                shownStateError = errorMessage;
                Globals.NOTIFICATION_MANAGER.error(errorMessage);
            }
        });
        getServerRecordStateRequest.execute();
    }
}
