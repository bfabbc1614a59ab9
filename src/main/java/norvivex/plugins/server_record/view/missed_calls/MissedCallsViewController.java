/*
 * Holds one observable list of missed-call journal entries and the scrollable view that displays
 * it, and keeps the list in step with the server. start clears the list, subscribes to
 * connection-service messages and requests the current user's event list; stop clears the list and
 * unsubscribes. A server reply replaces the list's contents and sorts them with
 * MissedCallsComparator. A pushed "usrjrn_create" message is parsed from JSON and placed at the
 * top. removeMissedCall drops the entry whose id matches. The list object never changes, so the
 * table bound to it in the constructor follows every edit.
 */
package norvivex.plugins.server_record.view.missed_calls;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.time.LocalDateTime;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.common.ExceptionUtils;
import norvivex.model.User;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.event_journal.model.UserJournal;
import norvivex.plugins.event_journal.request.GetEventListRequest;
import norvivex.plugins.indoor.gson.LocalDateTimeAdapter;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;

public class MissedCallsViewController implements ConnectionServiceListener {

    // ---------- STATIC ----------
    private static final Logger logger = LoggerFactory.getLogger(MissedCallsViewController.class.getName());
    /**
     * Shared parser that registers LocalDateTimeAdapter for any LocalDateTime fields met while
     * reading pushed JSON.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
            .create();

    // ---------- FIELDS ----------
    private final MissedCallsListView missedCallsListView;
    /**
     * The one list handed to the table. Its contents are cleared and refilled in place so that
     * binding is never lost.
     */
    private final ObservableList<UserJournal> missedCalls = FXCollections.observableArrayList();

    private final ScrollPane sp;

    // ---------- CONSTRUCTORS ----------
    public MissedCallsViewController() {
        missedCallsListView = new MissedCallsListView();

        // Fitting to both width and height makes the list view stretch to the viewport instead of
        // keeping its preferred size.
        sp = new ScrollPane(missedCallsListView);
        sp.setFitToHeight(true);
        sp.setFitToHeight(true);
        sp.setFitToWidth(true);

        // Deferred to the JavaFX application thread, where the scene graph must be changed.
        Platform.runLater(() ->  {
            missedCallsListView.setItems(missedCalls);
        });
    }

    // ---------- PUBLIC ----------
    public void start() {
        // Drops entries left over from an earlier start before new data arrives.
        missedCalls.clear();

        final ConnectionService connectionService = ConnectionPlugin.getConnectionService();
        if (connectionService != null) {
            // If there is no service, nothing subscribes, and refreshData below also does nothing.
            connectionService.addListener(this);
        }

        refreshData();
    }

    public void stop() {
        try {
            missedCalls.clear();

            final ConnectionService connectionService = ConnectionPlugin.getConnectionService();
            if (connectionService != null) {
                connectionService.removeListener(this);
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.buildStackTrace(e));
        }
    }

    public void refreshData() {
        final User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        final ConnectionService connectionService = ConnectionPlugin.getConnectionService();
        // A request is sent only with a connection service, a current user and a positive user id;
        // otherwise the list stays as start left it.
        if (connectionService != null && currentUser != null && currentUser.getId() > 0) {
            final GetEventListRequest request = new GetEventListRequest(
                    ConnectionUtil.getServerUrl().toString(), currentUser.getId(), connectionService.getToken());

            request.setSuccessCallback(userJournals -> {
                try {
                    // Clearing first makes a repeated refresh replace the entries instead of
                    // appending to them; a null or empty reply leaves the list empty.
                    missedCalls.clear();
                    if (userJournals != null && !userJournals.isEmpty()) {
                        missedCalls.addAll(userJournals);
                        missedCalls.sort(new MissedCallsComparator(false));

                        Platform.runLater(() -> {
                            missedCallsListView.setItems(missedCalls);
                        });
                    }
                } catch (Exception e) {
                    logger.warn(String.format("refreshData error: %s , uj=%s", e.getMessage(), userJournals));
                    logger.warn(ExceptionUtils.buildStackTrace(e));
                }
            });

            request.setFailureCallback(() -> logger.error("Cannot get missed calls!"));

            request.execute();
        }
    }

    // ---------- CALLBACKS ----------
    @Override
    public void onDataReceived(String type, String data) {
        // Blank messages are ignored, and any type other than "usrjrn_create" passes through the
        // switch with no effect.
        if (StringUtils.isBlank(type) || StringUtils.isBlank(data)) {
            return;
        }

        switch (type) {
            case "usrjrn_create": {
                // Parsing runs on the calling thread; only the list change is moved to the FX
                // thread.
                final UserJournal journalItem = this.processData(data);

                Platform.runLater(() -> {
                    try {
                        // Both branches put the new entry at index 0, because adding to an empty
                        // list also fills position 0; [a, b] becomes [new, a, b].
                        if (missedCalls.size() > 0) {
                            missedCalls.add(0, journalItem);
                        }
                        else {
                            missedCalls.add(journalItem);
                        }
                    } catch (Exception e) {
                        logger.error(ExceptionUtils.buildStackTrace(e));
                    }
                });

                break;
            }

        }
    }

    private UserJournal processData(String data) {
        final Type dataType = new TypeToken<UserJournal>() {}.getType();
        final UserJournal userJournal = gson.fromJson(data, dataType);

        // String concatenation turns even a null createdAt into the text "null" instead of
        // throwing.
        String createdAt = "" + userJournal.getCreatedAt();
        try {
            // Longer values keep their first 19 characters plus their last 6; for example, a
            // 32-character value becomes 25 characters, losing the 7 in between. Values of 19
            // characters or fewer are stored unchanged.
            if (createdAt.length() > 19) {
                createdAt = createdAt.substring(0, 19) + createdAt.substring(createdAt.length() - 6);
            }
            userJournal.setCreatedAt(createdAt);
        } catch (Exception e) {
            logger.warn(ExceptionUtils.buildStackTrace(e));
        }

        return userJournal;
    }

    // ---------- GETTERS / SETTERS ----------
    public Node getView() {
        // Returns the scroll-pane wrapper rather than the list view, so callers embed the
        // scrolling container.
        return sp;
    }

    /**
     * The live list; changes made through it appear in the table.
     */
    public ObservableList<UserJournal> getMissedCalls() {
        return missedCalls;
    }

    public void removeMissedCall(UserJournal userJournal) {
        try {
            UserJournal removed = null;
            for (UserJournal missedCall : missedCalls) {
                // Entries are matched by id rather than by object, so a separate instance with the
                // same id still removes the stored entry; only the first match is taken.
                if (missedCall.getId() == userJournal.getId()) {
                    removed = missedCall;
                    break;
                }
            }

            if (removed != null) {
                // Removal happens after the loop so the list is not changed while it is being
                // iterated, which would throw ConcurrentModificationException.
                missedCalls.remove(removed);
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.buildStackTrace(e));
        }
    }

} // end MissedCallsViewController
