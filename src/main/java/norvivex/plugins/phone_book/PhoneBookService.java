/*
 * Keeps the server's phones book mirrored in an observable contact list and a column-titles
 * property. start schedules sync through Ticker, and sync fetches contacts and titles with the
 * session token. Writes go through PhoneBookWriter, and every run's end triggers a fresh sync and
 * is passed to the callers on the FX thread. Without a token, sync registers a one-shot connection
 * listener that retries once. start and stop are synchronized over the single sync task.
 */
package norvivex.plugins.phone_book;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.common.ticker.Ticker;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.phone_book.request.GetPhoneBookRequest;
import norvivex.plugins.sip_bridge.model.VCard;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;

/**
 * The "phones" book of the server: its contacts and column titles, synced from the server while
 * started, and the writes to it. Lists change and callbacks run on the FX thread.
 */
public class PhoneBookService {

    private static final Logger logger = LoggerFactory.getLogger(PhoneBookService.class);

    /** How often the book is synced while started. */
    static final long SYNC_PERIOD_MS = 10_000;

    private final ObservableList<VCard> contacts = FXCollections.observableArrayList();
    /**
     * Empty until the first title load answers.
     */
    private final ObjectProperty<List<String>> columnTitles = new SimpleObjectProperty<>(List.of());
    /**
     * Handle of the periodic sync; null while stopped.
     */
    private Future<?> syncTask;
    // Syncs as soon as the session has its token, so the book does not wait a whole period.
    private final ConnectionServiceListener onToken = new ConnectionServiceListener() {
        @Override
        public void onConnected() {
            // Removing itself first makes the listener one-shot, so later connections do not
            // trigger extra syncs through it.
            ConnectionPlugin.getConnectionService().removeListener(this);
            sync();
        }
    };

    public ObservableList<VCard> getContacts() {
        return contacts;
    }

    public List<String> getColumnTitles() {
        return columnTitles.get();
    }

    public ObservableValue<List<String>> columnTitlesProperty() {
        return columnTitles;
    }

    public synchronized void start() {
        // Stopping any earlier task first means two calls to start never leave two sync loops
        // running. A delay of 0 syncs at once and then every SYNC_PERIOD_MS.
        Ticker.stop(syncTask);
        syncTask = Ticker.start(this::sync, 0, SYNC_PERIOD_MS);
    }

    public synchronized void stop() {
        // Also drops a pending token listener, so it does not sync after stop.
        ConnectionPlugin.getConnectionService().removeListener(onToken);
        Ticker.stop(syncTask);
        syncTask = null;
    }

    /** Loads the contacts and the column titles; the list changes only when the book did. */
    public void sync() {
        String token = token();
        if (token == null) {
            // Removing before adding keeps the listener registered only once, even though every
            // tick without a token comes here.
            ConnectionPlugin.getConnectionService().removeListener(onToken);
            ConnectionPlugin.getConnectionService().addListener(onToken);
            return;
        }
        GetPhoneBookRequest request = new GetPhoneBookRequest(serverUri(), token);
        request.setSuccessCallback(loaded -> Platform.runLater(() -> {
            // Compares the id:etag pairs in order and replaces the list only when one differs, so
            // the table is not reset on every tick. For example, [3:7, 5:2] against [3:8, 5:2]
            // differs and triggers setAll.
            if (!signature(loaded).equals(signature(contacts))) {
                contacts.setAll(loaded);
            }
        }));
        // A failed load only logs; the list keeps its last content until a later tick.
        request.setFailureCallback(() -> logger.warn("phone book could not be loaded"));
        request.execute();
        // Titles load in a separate request. A non-200 answer leaves them as they are, while an
        // answer of unexpected shape delivers an empty list that replaces them.
        new PhoneBookWriter(serverUri(), token).loadColumnTitles(titles -> Platform.runLater(() -> {
            if (!titles.equals(columnTitles.get())) {
                columnTitles.set(titles);
            }
        }));
    }

    /**
     * Only id and etag enter the signature, so a change that keeps both is not seen.
     */
    private static List<String> signature(List<VCard> list) {
        List<String> ids = new ArrayList<>();
        list.forEach(vc -> ids.add(vc.getId() + ":" + vc.getEtag()));
        return ids;
    }

    public void save(VCard vc, Runnable onSaved, BiConsumer<PhoneBookWriter.Stage, String> onFailed) {
        // A single save is a one-item run with nothing to delete and no progress callback.
        write(List.of(), List.of(vc), onSaved, onFailed, null);
    }

    public void delete(VCard vc, Runnable onDeleted, BiConsumer<PhoneBookWriter.Stage, String> onFailed) {
        write(List.of(vc), List.of(), onDeleted, onFailed, null);
    }

    public void saveAll(List<VCard> list, Runnable onDone, BiConsumer<PhoneBookWriter.Stage, String> onFailed,
                        BiConsumer<Integer, Integer> onProgress) {
        write(List.of(), list, onDone, onFailed, onProgress);
    }

    /** Deletes the existing contacts, then saves the fresh ones. */
    public void replaceAll(List<VCard> fresh, List<VCard> existing, Runnable onDone,
                           BiConsumer<PhoneBookWriter.Stage, String> onFailed, BiConsumer<Integer, Integer> onProgress) {
        // The writer deletes every contact in existing before it saves any in fresh, and it stops
        // at the first failure.
        write(existing, fresh, onDone, onFailed, onProgress);
    }

    public void saveColumnTitles(List<String> titles, List<String> defaults, Runnable onSaved,
                                 BiConsumer<PhoneBookWriter.Stage, String> onFailed) {
        String token = token();
        if (token == null) {
            // Without a token the failure is reported at once, with a null message.
            onFailed.accept(PhoneBookWriter.Stage.SAVE, null);
            return;
        }
        new PhoneBookWriter(serverUri(), token).saveColumnTitles(titles, defaults, listener(onSaved, onFailed, null));
    }

    private void write(List<VCard> toDelete, List<VCard> toSave, Runnable onDone,
                       BiConsumer<PhoneBookWriter.Stage, String> onFailed, BiConsumer<Integer, Integer> onProgress) {
        String token = token();
        if (token == null) {
            // Without a token the failure names DELETE when there was anything to delete, since
            // that would have been the first step, and SAVE otherwise; the message is null.
            Platform.runLater(() -> onFailed.accept(toDelete.isEmpty() ? PhoneBookWriter.Stage.SAVE : PhoneBookWriter.Stage.DELETE, null));
            return;
        }
        new PhoneBookWriter(serverUri(), token).run(toDelete, toSave, listener(onDone, onFailed, onProgress));
    }

    /** Hands the run's outcome to the callbacks on the FX thread; any end of a run syncs the book. */
    private PhoneBookWriter.Listener listener(Runnable onDone, BiConsumer<PhoneBookWriter.Stage, String> onFailed,
                                              BiConsumer<Integer, Integer> onProgress) {
        return new PhoneBookWriter.Listener() {
            @Override
            public void progress(int done, int total) {
                if (onProgress != null) {
                    Platform.runLater(() -> onProgress.accept(done, total));
                }
            }

            @Override
            public void done() {
                // The book syncs after every completed run, so the list shows what the server now
                // holds.
                sync();
                if (onDone != null) {
                    Platform.runLater(onDone);
                }
            }

            @Override
            public void failed(PhoneBookWriter.Stage stage, String message) {
                // Failures sync too, because earlier steps of the run may already have changed the
                // book.
                sync();
                // onFailed must not be null; only onDone and onProgress are checked for null.
                Platform.runLater(() -> onFailed.accept(stage, message));
            }
        };
    }

    private static String serverUri() {
        return ConnectionUtil.getServerUrl().toString();
    }

    /** The session token, or null while there is none. */
    private static String token() {
        ConnectionService connection = ConnectionPlugin.getConnectionService();
        String token = connection != null ? connection.getToken() : null;
        // The connection marks a pending or failed token request with flag values, and those count
        // as no token.
        return token == null || ConnectionService.TOKEN_FLAG_REQUESTED.equals(token)
                || ConnectionService.TOKEN_FLAG_ERROR.equals(token) ? null : token;
    }
}
