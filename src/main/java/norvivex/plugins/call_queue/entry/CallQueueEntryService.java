/*
 * Keeps a local list of call-queue requests in step with the server and turns dispatcher actions
 * on those requests into server requests, channel joins and calls. A full list is loaded by
 * requestCallQueueEntries, and pushed events arrive through onDataReceived, which routes them to
 * the commandCrq methods. Channel and server-record callbacks add, accept or close entries, mainly
 * emergency ones with type 2. Accept and close go through doAcceptCallRequest and
 * closeCallRequest, and every change is reported to the registered listeners. The list and
 * listeners are copy-on-write because network callbacks, helper threads and the JavaFX thread all
 * touch them, and init must run before start because start and the channel callbacks use the
 * channel plugin it looks up.
 */
package norvivex.plugins.call_queue.entry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.MainWindowController;
import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.TimeUtils;
import norvivex.dc.common.restriction.DefaultRestriction;
import norvivex.dc.common.restriction.LogicType;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.RestrictionUtil;
import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.core.NorvivexDC;
import norvivex.kotlin.utils.custom.cells.treecells.MyCallsUpdateEvent;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.call_queue.CallQueuePlugin;
import norvivex.plugins.call_queue.entry.request.AcceptCallQueueEntryRequest;
import norvivex.plugins.call_queue.entry.request.CloseCallQueueEntryRequest;
import norvivex.plugins.call_queue.entry.request.CreateCallQueueEntryRequest;
import norvivex.plugins.call_queue.entry.request.GetCallQueueEntriesRequest;
import norvivex.plugins.call_queue.entry.request.GetCallQueueEntryUnreadCountRequest;
import norvivex.plugins.call_queue.entry.request.MarkCallQueueAsReadRequest;
import norvivex.plugins.call_queue.entry.request.MetaKeyValue;
import norvivex.plugins.call_queue.restriction.condition.CountConditionQ;
import norvivex.plugins.call_queue.settings.CallQueueSettings;
import norvivex.plugins.call_queue.settings.CallQueueSettingsKey;
import norvivex.plugins.call_queue.view.list.CallQueueEntryListViewController;
import norvivex.plugins.call_queue.view.list.cell.CallQueueEntryButtonCell;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.channel.ChannelServiceListener;
import norvivex.plugins.dguc.DGUCPlugin;
import norvivex.plugins.dguc.DynamicCall;
import norvivex.plugins.emergency.EmergencyPlugin;
import norvivex.plugins.idividualcall.IndividualCall;
import norvivex.plugins.idividualcall.IndividualCallObserver;
import norvivex.plugins.idividualcall.IndividualCallPlugin;
import norvivex.plugins.idividualcall.IndividualCallState;
import norvivex.plugins.permission.PermissionPlugin;
import norvivex.plugins.server_record.ServerRecordPlugin;
import norvivex.plugins.server_record.record.DynamicCallConfig;
import norvivex.plugins.server_record.record.IServerRecord;
import norvivex.plugins.server_record.record.ServerRecordChange;
import norvivex.plugins.server_record.record.ServerRecordServiceListener;
import norvivex.plugins.server_record.record.ServerRecordUser;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.SipCallBridgeController;
import norvivex.plugins.sip_bridge.model.SipCall;
import norvivex.plugins.sip_bridge.model.SipUserFacade;
import norvivex.plugins.sip_bridge.view.LXRAnalogDialView;
import norvivex.plugins.video_call.VideoCallPlugin;
import norvivex.service.LifecycleService;
import norvivex.service.NorvivexService;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;

/**
 * The service plays several roles: lifecycle service, connection-state listener, server-session
 * observer, individual-call observer, channel listener and server-record listener. Every role
 * reads or changes the same entry list.
 */
public class CallQueueEntryService implements LifecycleService, ConnectionServiceListener, NorvivexService.ConnectionObserver,
        IndividualCallObserver, ChannelServiceListener, ServerRecordServiceListener {

    /**
     * This is the count passed to the default restriction's count condition.
     * truncateJournalEntries trims the local list to the per-page value that RestrictionUtil
     * derives from the current restriction.
     */
    private static final int DEFAULT_COUNT = 100;
    /**
     * One Gson instance serves pushed event payloads, the channel's dynamic_call_config JSON and
     * the config written back to the channel.
     */
    private static final Gson gson = new GsonBuilder().create();
    private static final Logger logger = LoggerFactory.getLogger(CallQueueEntryService.class.getName());
    /**
     * Set only in init(). start(), requestCallQueueEntries, dynamic-call root resolution and the
     * channel callbacks all use it, so init must run before any of them.
     */
    private ChannelPlugin channelPlugin;

    private final ConnectionService connectionService;
    /**
     * Copy-on-write lists let callbacks on network threads and the JavaFX thread iterate while
     * other threads add or remove. Each iterator sees a snapshot taken when it starts, so a change
     * made during a loop is not seen by that loop.
     */
    private final List<CallQueueEntryServiceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Local mirror of the queue. commandCrqNew and commandCrqUpdate add an id only when it is
     * absent, and commandCrqDelete removes every entry with a matching id.
     */
    private final List<CallQueueEntry> callQueueEntries = new CopyOnWriteArrayList<>();
    /**
     * Null before start() and again after stop(). While it is null, isCQRowValid accepts every
     * entry.
     */
    private PermissionPlugin permissionPlugin = null;
    private ServerRecordPlugin serverRecordPlugin = null;
    /**
     * Written from the unread-count request callback and read by getUnreadCallQueueEntryCount from
     * other threads. Volatile makes the latest count visible to those readers.
     */
    private volatile long unreadCallQueueEntryCount;
    /**
     * Sent with the list request and applied to pushed entries in commandCrqNew and
     * commandCrqUpdate. start() replaces any restriction set earlier with a fresh default one.
     */
    private Restriction<CallQueueEntry> restriction;
    /**
     * Becomes true as soon as a list load starts. stop() and connection states 0 and 4 reset it,
     * which arms the next reload in onConnectionStateChanged.
     */
    private volatile boolean isInited = false;

    /**
     * Request waiting for an outgoing individual or direct call to become active. There is only
     * one slot, so starting another call request replaces the pending one.
     */
    private volatile CallQueueEntry answerCallQueueEntry;

    /**
     * Attempt counter for the list load. It is reset to 1 before each fresh load and after a
     * success, so every load gets the full retry budget.
     */
    private int requestListCallQueueCount;

    public CallQueueEntryService(ConnectionService connectionService) {
        this.connectionService = connectionService;
        this.restriction = buildDefaultRestriction();
        this.requestListCallQueueCount = 1;
    }

    /**
     * Builds a new AND restriction holding only the count condition each time it is called. stop()
     * clears the old restriction's conditions, and because start() builds a new instance, the next
     * start gets a working restriction again.
     */
    private static Restriction<CallQueueEntry> buildDefaultRestriction() {
        Condition<CallQueueEntry> countCondition = new CountConditionQ(DEFAULT_COUNT);
        return new DefaultRestriction<>(Collections.singletonList(countCondition), LogicType.AND);
    }

    @Override
    public void init() {
        channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
    }

    /**
     * Registers for individual-call updates only when the plugin exists and is enabled. Without
     * this registration individualCallUpdated never fires, and a pending answerCallQueueEntry is
     * never accepted.
     */
    public void onConnectedPlugin() {
        IndividualCallPlugin pluginIndCall = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
        if (pluginIndCall != null && pluginIndCall.isEnabled()) {
            pluginIndCall.getManager().addObserver(this);
        }
    }

    /**
     * Mirrors onConnectedPlugin and applies the same presence and enabled check before removing
     * the observer.
     */
    public void onDisconnectedPlugin() {
        IndividualCallPlugin pluginIndCall = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
        if (pluginIndCall != null && pluginIndCall.isEnabled()) {
            pluginIndCall.getManager().removeObserver(this);
        }
    }

    @Override
    public void start() {
        // From here on permissionPlugin is non-null, so isCQRowValid switches from accepting
        // everything to checking the user's channels.
        permissionPlugin = Globals.SERVICE.getPluginManager().getPlugin(PermissionPlugin.class);
        serverRecordPlugin = Globals.SERVICE.getPluginManager().getPlugin(ServerRecordPlugin.class);
        connectionService.addListener(this);
        restriction = buildDefaultRestriction();
        Globals.SERVICE.registerObserver( this);
        // The list loads on its own thread so start() does not wait on the network. The
        // server-record listener is not added here; requestCallQueueEntries adds it after a
        // successful load.
        new Thread(this::requestCallQueueEntries).start();
        channelPlugin.addListener(this);
    }

    @Override
    public void stop() {
        // Removes the server-record listener that a successful list load added. It also clears the
        // list, conditions and listeners, and resets isInited so the next connection triggers a
        // fresh load.
        serverRecordPlugin.removeListener(this);
        channelPlugin.removeListener(this);
        callQueueEntries.clear();
        connectionService.removeListener(this);
        Globals.SERVICE.unregisterObserver(this);
        restriction.getConditions().clear();
        listeners.clear();
        permissionPlugin = null;
        isInited = false;
    }

    @Override
    public void reset() {
    }

    @Override
    public void onConnectionStateChanged(int state) {
        // On state 3 the list and unread count load on a new thread, but only if no load has
        // started since isInited was last reset. Repeated state-3 notifications therefore do not
        // reload again.
        if (state == 3) {
            new Thread(() -> {
                if (!this.isInited) {
                    this.requestListCallQueueCount = 1;
                    requestCallQueueEntries();
                    updateUnreadCallQueueEntryCount();
                }
            }).start();
        } else if (state == 0
                || state == 4) {
            // Clearing the flag here is what lets the following state-3 notification reload the
            // list.
            this.isInited = false;
        }
    }

    @Override
    public void onError(int type, String details) {
    }

    /**
     * The server session (its token and event stream) is up: the list and the unread count are
     * loaded again, since events may have been missed meanwhile.
     */
    @Override
    public void onConnected() {
        this.requestListCallQueueCount = 1;
        new Thread(this::requestCallQueueEntries).start();
        // The list loads on a helper thread, while the unread-count request is built and executed
        // on the calling thread.
        updateUnreadCallQueueEntryCount();
    }

    @Override
    public void onDataReceived(String type, String data) {
        // Only these five exact event types are handled. Any other type, or a blank type or
        // payload, returns before parsing.
        List<String> validTypes = Arrays.asList("crq_new", "crq_accept", "crq_close", "crq_delete", "crq_update");

        if (StringUtils.isBlank(type) || StringUtils.isBlank(data) || !validTypes.contains(type)) {
            return;
        }

        // The TypeToken keeps the generic element type, so Gson builds CallQueueEntry objects
        // instead of generic maps.
        Type dataType = new TypeToken<List<CallQueueEntry>>() {}.getType();
        List<CallQueueEntry> callQueueEntries = null;

        try {
            // The payload is first read as a JSON array of entries. If it is a single object,
            // parsing throws and the single-object fallback runs. A crq_delete payload of bare ids
            // fails both parses, which does not matter because commandCrqDelete reads the raw data
            // instead.
            callQueueEntries = gson.fromJson(data, dataType);
        } catch (Exception ex) {
            // The fallback yields a one-element list, or null when that parse also fails. Each
            // command branch treats null as nothing to do.
            callQueueEntries = getSingleValue(data);
            if (callQueueEntries != null && callQueueEntries.size() > 0) {
                toCrossServerCQRequest(callQueueEntries.get(0));
            }
        }

        // The type is already one of the five exact names, and none of them contains another, so
        // exactly one branch runs.
        if (type.contains("crq_close")) {
            commandCrqClose(callQueueEntries);
        } else if (type.contains("crq_new")) {
            commandCrqNew(callQueueEntries);
        } else if (type.contains("crq_accept") || type.contains("crq_update")) {
            if (callQueueEntries != null) {
                for (CallQueueEntry callQueueEntry : callQueueEntries) {
                    commandCrqUpdate(callQueueEntry);
                }
            }
        } else if (type.contains("crq_delete")) {
            commandCrqDelete(data);
        }

        // Every accepted event ends with the list trimmed to the restriction's page size and the
        // unread count fetched again, even when the event changed nothing locally.
        this.truncateJournalEntries();
        updateUnreadCallQueueEntryCount();
    }

    public static void toCrossServerCQRequest(CallQueueEntry callQueueEntry) {
    }

    /**
     * Get data like 202,237,200
     */
    private void commandCrqDelete(String data) {
        List<CallQueueEntry> callQueueEntries = getCallQueueFromIdValues(data);
        if (callQueueEntries != null) {
            callQueueEntries.forEach(entryToRemove -> {
                // Every stored entry with a matching id is removed. Stepping the index back after
                // a removal re-checks the element that shifted into the freed slot, so adjacent
                // duplicates are not skipped.
                for (int index = 0; index < this.callQueueEntries.size(); index++) {
                    CallQueueEntry callQueueEntryIn = this.callQueueEntries.get(index);
                    if (callQueueEntryIn.getId() == entryToRemove.getId()) {
                        this.callQueueEntries.remove(index);
                        index--;
                    }
                }
            });
            // Listeners get one removal per parsed id, flagged true, whether or not that id was
            // stored. The entries they receive carry only the id.
            callQueueEntries.forEach(CallQueueEntry -> listeners.forEach(listener -> {
                listener.onCallQueueEntriesRemoved(Collections.singletonList(CallQueueEntry), true);
            }));
        }
    }

    /**
     * обновление записи в CallQueue (прием заявки или смена приоритета заявки)
     *
     * @param callQueueEntry
     */
    public void commandCrqUpdate(CallQueueEntry callQueueEntry) {
        // Entries rejected by the restriction or the permission check are dropped silently, and
        // listeners are not told.
        if (this.restriction.isValid(callQueueEntry) && isCQRowValid(callQueueEntry)) {
            CallQueueEntry callQueueEntry1 = getCallQueueEntryById(callQueueEntry.getId());
            // An unknown id is stored and beeps by its priority. For a known id only status,
            // acceptance data and responder name are copied, and the priority is copied and beeped
            // only when it changed, so repeating the same update does not beep twice.
            if (callQueueEntry1 == null) {
                this.callQueueEntries.add(callQueueEntry);
                CallQueuePlugin.beepAsPriority(callQueueEntry);
            } else {
                callQueueEntry1.setStatus(callQueueEntry.getStatus());
                callQueueEntry1.setAcceptedDateTime(callQueueEntry.getAcceptedDateTime());
                callQueueEntry1.setAcceptedBy(callQueueEntry.getAcceptedBy());
                callQueueEntry1.setCrcqRespUserName(callQueueEntry.getCrcqRespUserName());
                if (callQueueEntry.getPriority() != callQueueEntry1.getPriority()) {
                    callQueueEntry1.setPriority(callQueueEntry.getPriority());
                    CallQueuePlugin.beepAsPriority(callQueueEntry);
                }
            }
            // Listeners get the incoming object, not the stored entry it was merged into, and the
            // flag is true.
            listeners.forEach(listener -> {
                listener.onCallQueueEntriesUpdated(Collections.singletonList(callQueueEntry), true);
            });
        }
    }

    /**
     * создание записи в CallQueue
     *
     * @param callQueueEntries
     */
    private void commandCrqNew(List<CallQueueEntry> callQueueEntries) {
        // A null list is ignored. Each new id is reported on its own with the flag false. Ids that
        // are already stored are skipped without notice, so a repeated crq_new adds no duplicate.
        if (callQueueEntries != null) {
            callQueueEntries.forEach(callQueueEntry -> {
                if (this.restriction.isValid(callQueueEntry) && isCQRowValid(callQueueEntry)) {
                    if (getCallQueueEntryById(callQueueEntry.getId()) == null) {
                        this.callQueueEntries.add(callQueueEntry);
                        listeners.forEach(listener -> {
                            listener.onCallQueueEntriesReceived(Collections.singletonList(callQueueEntry), false);
                        });
                    }
                }
            });
        }
    }

    /**
     * Linear scan of the copy-on-write list. It returns the first entry with that id, or null when
     * there is none.
     */
    private CallQueueEntry getCallQueueEntryById(long id) {
        for (CallQueueEntry callQueueEntry : callQueueEntries) {
            if (callQueueEntry.getId() == id) {
                return callQueueEntry;
            }
        }
        return null;
    }

    /**
     * закрытие записи в CallQueue
     *
     * @param callQueueEntries
     */
    private void commandCrqClose(List<CallQueueEntry> callQueueEntries) {
        // Only notifies listeners, with the flag false. The entries stay in the local list, and a
        // later trim or full load removes them.
        if (callQueueEntries != null) {
            callQueueEntries.forEach(callQueueEntry -> {
                listeners.forEach(listener -> {
                    listener.onCallQueueEntriesRemoved(Collections.singletonList(callQueueEntry), false);
                });
            });
        }
    }

    /**
     * Any one record
     */
    private List<CallQueueEntry> getSingleValue(String data) {
        // Parse errors are swallowed, so the caller only sees null. A JSON literal null also
        // yields null.
        List<CallQueueEntry> callQueueEntries = null;
        CallQueueEntry callQueueEntry = null;
        Type dataTypeSingle = new TypeToken<CallQueueEntry>() {
        }.getType();

        try {
            callQueueEntry = gson.fromJson(data, dataTypeSingle);
        } catch (Exception e) {
        }
        if (callQueueEntry != null) {
            callQueueEntries = new ArrayList<>();
            callQueueEntries.add(callQueueEntry);
        }
        return callQueueEntries;
    }

    /**
     * Parses a series of ID numbers (of deleted accepted CallQueue entries)
     * like < [202,237,200] > from the DC server.
     *
     * @param data - like < [202,237,200] >
     */
    private List<CallQueueEntry> getCallQueueFromIdValues(String data) {
        // Worked trace: "[202,237,200]" becomes "202,237,200". The first pass takes 0..3, which is
        // "202", and sets startIndex to 3; the loop's increment then moves it to 4, past the
        // comma. The next passes take "237" from 4..7 and "200" from 8..11, after which 12 ends
        // the loop. "[]" gives an empty list.
        ArrayList<CallQueueEntry> listCallQueueEntries = new ArrayList<>();
        data = data.replace("[", "");
        data = data.replace("]", "");
        String currentId = "";
        for (int startIndex = 0; startIndex < data.length(); startIndex++) {
            int endIndex = data.indexOf(",", startIndex);
            if (endIndex == -1) {
                endIndex = data.length();
            }
            currentId = data.substring(startIndex, endIndex);

            // Each id becomes an otherwise empty entry, because commandCrqDelete compares only
            // ids.
            CallQueueEntry entryToDelete = new CallQueueEntry();
            entryToDelete.setId(Integer.parseInt(currentId));
            listCallQueueEntries.add(entryToDelete);

            startIndex = endIndex;
        }
        return listCallQueueEntries;
    }

    public void requestCallQueueEntries() {
        // Token, host and port are read again on every attempt, so a retry uses the current
        // session.
        String token = this.connectionService.getToken();
        String host = ConnectionUtil.getHostWithProtocol();
        int port = ConnectionUtil.getPort();

        // The flag is set before the request, so a state-3 notification that arrives meanwhile
        // does not start a second load.
        this.isInited = true;
        try {
            logger.warn("Try CallQueueEntries " + this.requestListCallQueueCount);
            GetCallQueueEntriesRequest request = new GetCallQueueEntriesRequest(host, port, token, restriction);
            request.setResultCallback((httpStatusCode, receivedCallQueueEntries) -> {
                // On a 200 response with a body, the local list is replaced entirely by the
                // entries that pass the permission check. The restriction only travels with the
                // request. Listeners get the full list with the flag true.
                if (httpStatusCode == 200 && receivedCallQueueEntries != null) {
                    List<CallQueueEntry> filteredJournalEntries = filterValidEntries(receivedCallQueueEntries);
                    callQueueEntries.clear();
                    callQueueEntries.addAll(filteredJournalEntries);
                    this.requestListCallQueueCount = 1;
                    listeners.forEach(listener -> {
                        listener.onCallQueueEntriesReceived(filteredJournalEntries, true);
                    });
                    // Existing emergency channels are replayed through onChannelAdded after the
                    // replacement, so local emergency entries for them are rebuilt and matching
                    // request channels re-send acceptance. Only then is the server-record listener
                    // registered.
                    channelPlugin.getChannels().stream().filter(EmergencyPlugin::isChannelEmergency).forEach(this::onChannelAdded);
                    serverRecordPlugin.addListener(this);
                } else {
                    logger.error("Server out with error code =" + httpStatusCode);
                    // Retry trace: the counter starts at 1, and failures at counts 1 through 10
                    // each raise it and schedule another try 2 seconds later. A failure at count
                    // 11 gives up, so a load gets at most eleven attempts.
                    if (this.requestListCallQueueCount <= 10) {
                        this.requestListCallQueueCount++;
                        // KeyFrame handlers run on the JavaFX application thread, so each retry is
                        // issued from there.
                        Timeline re = new Timeline(new KeyFrame(
                                Duration.millis(2000),
                                event -> requestCallQueueEntries())
                        );
                        re.play();
                    } else {
                        logger.error("Error get CallQueueEntries List");
                        // Resetting after giving up gives a later load the full retry budget
                        // again.
                        this.requestListCallQueueCount = 1;
                    }
                }
            });
            request.execute();
        } catch (Exception exception) {
            // Errors thrown while building or sending the request are only logged, and no retry is
            // scheduled for them.
            logger.error(ExceptionUtils.buildStackTrace(exception));
        }
    }

    /**
     * Параметры, отсылаемые для хранения на сервер DC
     *
     * @param callQueueEntry - исходные параметры
     * @param okCallback     - отработать только при получении кода 200
     */
    public void doAcceptCallRequest(CallQueueEntry callQueueEntry, Runnable okCallback) {
        // The server receives a new entry rather than the caller's object. It holds only the id,
        // target channel, creation time, priority, status "in_progress", the current user's id and
        // the current zoned time as a string.
        String token = this.connectionService.getToken();
        String host = ConnectionUtil.getHostWithProtocol();
        int port = ConnectionUtil.getPort();
        try {
            CallQueueEntry cqe = new CallQueueEntry();
            cqe.setId(callQueueEntry.getId());
            cqe.setTargetChannel(callQueueEntry.getTargetChannel());
            cqe.setCreateDateTime(callQueueEntry.getCreateDateTime());
            cqe.setPriority(callQueueEntry.getPriority());
            cqe.setStatus("in_progress");
            cqe.setAcceptedBy(Globals.SERVICE.getUserManager().getCurrentUser().getId());
            cqe.setAcceptedDateTime(String.valueOf(ZonedDateTime.now()));
            AcceptCallQueueEntryRequest request = new AcceptCallQueueEntryRequest(host, port, token, cqe);
            request.setResultCallback((httpStatusCode, receivedCallQueueEntries) -> {
                // Only a 200 response with a body applies changes. Each returned id must already
                // be in the local list. Cross-server data comes from the caller's entry, while
                // status and acceptance come from the server's reply.
                if (httpStatusCode == 200 && receivedCallQueueEntries != null) {
                    List<CallQueueEntry> callQueueEntriesEntriesToUpdate = new ArrayList<>();
                    for (CallQueueEntry receivedCallQueueEntry : receivedCallQueueEntries) {
                        CallQueueEntry cqe2 = getCallQueueEntryById(receivedCallQueueEntry.getId());
                        assert cqe2 != null;
                        cqe2.setCrossServer(callQueueEntry.isCrossServer());
                        cqe2.setCrcqConnExist(callQueueEntry.isCrcqConnExist());
                        cqe2.setCrcqReqUserName(callQueueEntry.getCrcqReqUserName());
                        cqe2.setCrcqRespUserName(callQueueEntry.getCrcqRespUserName());
                        cqe2.setStatus(receivedCallQueueEntry.getStatus());
                        cqe2.setAcceptedBy(receivedCallQueueEntry.getAcceptedBy());
                        cqe2.setAcceptedDateTime(receivedCallQueueEntry.getAcceptedDateTime());
                        callQueueEntriesEntriesToUpdate.add(cqe2);
                    }
                    if (callQueueEntriesEntriesToUpdate.size() > 0) {
                        listeners.forEach(listener -> listener.onCallQueueEntriesUpdated(callQueueEntriesEntriesToUpdate, true));
                    }
                    // okCallback runs only on success, after listeners have been told. A 401 goes
                    // to the forbidden handler, and any other failure is dropped without a
                    // callback or a log.
                    okCallback.run();
                } else if (httpStatusCode == 401) {
                    connectionService.onForbiddenErrorReceived();
                }
            });
            request.execute();
        } catch (Exception exception) {
            logger.error(ExceptionUtils.buildStackTrace(exception));
        }
    }
    
    public void acceptCallRequestByNewDynamicGroup(CallQueueEntry callQueueEntry, List<Integer> collect) {
    	 		// Nothing happens unless the requester, the current user and the current user's
    	 		// channel are all known.
    	 		User user = Globals.SERVICE.getUserManager().getUser(callQueueEntry.getReqParty());
    	 		User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
    	 		if (user == null || currentUser == null || currentUser.getChannel() == null) {
    	 			return;
    	 		}

    	 		// The parent channel comes from the request's own source data, not from the
    	 		// channel selected in the UI.
    	 		int parentChannelId = resolveDynamicCallRootId(callQueueEntry);
    	 		// The dynamic call id is the current epoch time in milliseconds, written as a
    	 		// string.
    	 		String lastDynamicCallId = String.valueOf(System.currentTimeMillis());
    	 		DynamicCall dynamicCall = new DynamicCall();
    	 		dynamicCall.setCallId(lastDynamicCallId);
    	 		// The name is the localized "dynamic_call" resource followed by " #" and the
    	 		// request id.
    	 		String channelName = DGUCPlugin.getResourceByName("dynamic_call") + " #" + callQueueEntry.getId();
     		dynamicCall.setChannelName(channelName);
    	 		dynamicCall.setParentChannelId(parentChannelId);
    	 		dynamicCall.setUserIdsToAdd(collect);
    	 		int timeout = 0;
    	 		dynamicCall.setTimeout(timeout);
    	 		DGUCPlugin dgucPlugin = Globals.SERVICE.getPluginManager().getPlugin(DGUCPlugin.class);
    	 		// The dynamic group is created and the request closed only after the server
    	 		// confirms the acceptance.
    	 		doAcceptCallRequest(callQueueEntry, () -> {
    	 			dgucPlugin.createDynamicCall(dynamicCall, false);
    	 	    closeCallRequest(callQueueEntry);

    	 		});
	}
    

    public void acceptCallRequest(CallQueueEntry callQueueEntry) {
        // Emergency entries are handled locally: no accept request goes to the server, and the
        // acceptance fields are set on the caller's object.
        if (callQueueEntry.getType() == 2) {
            // dynamic call for emergency
            User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
            if (currentUser != null) {
                callQueueEntry.setAcceptedBy(currentUser.getId());
                callQueueEntry.setAcceptedDateTime(TimeUtils.toRfcString(new Date().getTime()));
                callQueueEntry.setStatus("in_progress");
                final Channel channel = channelPlugin.getChannel(callQueueEntry.getTargetChannel());
                if (channel != null) {
                    // The channel's dynamic_call_config JSON supplies the member list. Example:
                    // config ids [5,8], requester 3 and current user 9 give [5,8,3,9] written
                    // back. A missing config starts with only the requester.
                    String dynamicCallConfigS = channel.getConfig("dynamic_call_config");
                    DynamicCallConfig dynamicCallConfig = gson.fromJson(dynamicCallConfigS, DynamicCallConfig.class);
                    List<Integer> list;
                    if (dynamicCallConfig != null) {
                        list = new ArrayList<>(IntStream.of(dynamicCallConfig.getUserIdsToAdd() != null ? dynamicCallConfig.getUserIdsToAdd() : new int[0]).boxed().toList());
                        // если нет реквестора
                        if (!list.contains(callQueueEntry.getReqParty())) {
                            list.add(callQueueEntry.getReqParty());
                        }
                    } else {
                        dynamicCallConfig = new DynamicCallConfig();
                        list = new ArrayList<>();
                        list.add(callQueueEntry.getReqParty());
                    }

                    // LXR sip phone
                    String analogTscSequence = null;
                    MetaKeyValue[] meta = callQueueEntry.getMeta();
                    // This runs only when META holds analog_tsc_sequence. If the sip bridge is
                    // enabled and the requester is known, an incoming LXR SIP call dialing "8"
                    // followed by that sequence is built and handed to the controller.
                    if (meta != null && Arrays.stream(meta).anyMatch(m -> "analog_tsc_sequence".equals(m.getKey()))) {
                        Optional<MetaKeyValue> kvOptN = Arrays.stream(meta).filter(m -> "analog_tsc_sequence".equals(m.getKey())).findFirst();
                        if (kvOptN.isPresent()) {
                            analogTscSequence = kvOptN.get().getValue();
                        }
                        SipBridgePlugin sipPlugin = Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class);
                        if (sipPlugin.isEnabled()) {
                            User requester = Globals.SERVICE.getUserManager().getUser(callQueueEntry.getReqParty());
                            if (requester != null) {
                                SipUserFacade sipUserFacade = new SipUserFacade(requester);
                                LXRAnalogDialView.LxrCallData lxrCallData = new LXRAnalogDialView.LxrCallData(LXRAnalogDialView.LXRType.LXR_CALL, null, "8" + analogTscSequence, false);
                                SipCall sipCall = new SipCall(SipCallBridgeController.SIP_CALL_TYPE.LXR, SipCall.SipCallState.Idle, Collections.singletonList(sipUserFacade), SipCall.Direction.Incoming, channel, lxrCallData);
                                sipPlugin.getController().sendSelCellCall2Emergency(sipCall);
                            }
                        }
                    }

                    list.add(currentUser.getId());
                    // The boxed list is turned back into the int array that DynamicCallConfig
                    // stores.
                    int[] array = list.stream().mapToInt(Integer::intValue).toArray();
                    dynamicCallConfig.setUserIdsToAdd(array);
                    dynamicCallConfigS = gson.toJson(dynamicCallConfig);
                    HashMap<String, String> newConfs = new HashMap<>();
                    newConfs.put("dynamic_call_config", dynamicCallConfigS);
                    // The updated config is written through putConfigListPrivate and then through
                    // putConfig, with MyCallsUpdateEvent posted between the two writes.
                    channel.putConfigListPrivate(newConfs, Collections.emptyList());
                    Globals.EVENT_BUS.post(new MyCallsUpdateEvent());
                    channel.putConfig("dynamic_call_config", dynamicCallConfigS);
                } else {
                    // When the target channel is unknown, the entry is closed immediately instead
                    // of accepted.
                    callQueueEntry.setStatus("closed");
                    callQueueEntry.setClosedDateTime(TimeUtils.toRfcString(new Date().getTime()));
                }
                // The merge and listener notice run on the JavaFX thread, after the entry's fields
                // have been set above.
                Platform.runLater(() -> commandCrqUpdate(callQueueEntry));
            }
            // A join of the target channel is attempted even when there is no current user.
            channelPlugin.joinChannelIfPossible(callQueueEntry.getTargetChannel());
        } else {
            // Other types are accepted on the server first. The requester's presence is checked
            // only once that succeeds.
            doAcceptCallRequest(callQueueEntry, () -> {
                NorvivexService.UserManager userManager = Globals.SERVICE.getUserManager();
                if (userManager != null) {
                    User user = userManager.getUser(callQueueEntry.getReqParty());
                    // Cross-server requests skip the presence check. A local requester who is
                    // unknown, offline, without a channel or in another channel makes the request
                    // close with a warning.
                    if (!callQueueEntry.isCrossServer() &&
                            (user == null || !user.isOnline() || user.getChannel() == null ||
                                    user.getChannel().getId() != callQueueEntry.getTargetChannel())) {

                        closeCallRequest(callQueueEntry);
                        String warning = CallQueuePlugin.getResourceByName("requestor_left_channel");
                        Globals.NOTIFICATION_MANAGER.warning(warning, () -> {});
                    } else {
                        // The requester is joined into the target channel first, and the second
                        // call passes -1.
                        channelPlugin.joinChannel(callQueueEntry.getTargetChannel(), callQueueEntry.getReqParty());
                        channelPlugin.joinChannel(callQueueEntry.getTargetChannel(), -1);
                    }
                } else {
                    // Without a user manager the request is closed at once.
                    closeCallRequest(callQueueEntry);
                }
            });
        }
    }

    public void individualCallRequest(CallQueueEntry callQueueEntry) {
        final int reqParty = callQueueEntry.getReqParty();
        User user = Globals.SERVICE.getUserManager().getUser(reqParty);
        IndividualCallPlugin plugin = Globals.SERVICE.getPluginManager()
                .getPlugin(IndividualCallPlugin.class);
        // Starts a call only when the requester allows individual calls, the plugin is enabled and
        // no call is already active; otherwise it does nothing.
        boolean available = user != null && user.isAllowIndividualCall();
        if (available && plugin != null && plugin.isEnabled() && !plugin.getManager().isInActiveCall()) {
            // The pending entry is set before dialing, so individualCallUpdated can match the call
            // once it becomes active.
            setAnswerRequestCall(callQueueEntry);
            plugin.getManager().makeOutgoingCall(user, false);
        }
    }

    @Override
    public void newIndividualCall(IndividualCall call) {
    }

    @Override
    public void individualCallUpdated(IndividualCall call) {
        // Matches by requester id and the Active state. When it matches, the request is accepted
        // and then closed, and the slot is cleared at once so later updates of the same call do
        // not accept it again.
        if (this.answerCallQueueEntry != null && call.getParticipant().getId() == answerCallQueueEntry.getReqParty() &&
                call.getState() == IndividualCallState.Active) {
            final CallQueueEntry callQueueEntry = answerCallQueueEntry;
            doAcceptCallRequest(callQueueEntry, () -> {
                closeCallRequest(callQueueEntry);
            });
            setAnswerRequestCall(null);
        }
    }

    public void directCallRequest(CallQueueEntry callQueueEntry) {
        final int reqParty = callQueueEntry.getReqParty();
        User user = Globals.SERVICE.getUserManager().getUser(reqParty);
        IndividualCallPlugin plugin = Globals.SERVICE.getPluginManager()
                .getPlugin(IndividualCallPlugin.class);
        // Same flow as individualCallRequest, but it uses the direct-call permission and passes
        // true to makeOutgoingCall.
        boolean available = user != null && user.isAllowDirectCall();
        if (available && plugin != null && plugin.isEnabled() && !plugin.getManager().isInActiveCall()) {
            setAnswerRequestCall(callQueueEntry);
            plugin.getManager().makeOutgoingCall(user, true);
        }
    }

    private void setAnswerRequestCall(CallQueueEntry callQueueEntry) {
    	answerCallQueueEntry = callQueueEntry;
    }

    public void closeCallRequest(CallQueueEntry callQueueEntry) {
        // For emergency entries no close request is sent. A known channel is released through the
        // main window controller; an unknown one gets the entry marked closed and merged through
        // commandCrqUpdate.
        if (callQueueEntry.getType() == 2) {
            // dynamic call for emergency
            final Channel channel = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class).getChannel(callQueueEntry.getTargetChannel());
            if (channel != null) {
                MainWindowController.getInstance().releaseChannel(channel);
            } else {
                callQueueEntry.setStatus("closed");
                callQueueEntry.setClosedDateTime(TimeUtils.toRfcString(new Date().getTime()));
                commandCrqUpdate(callQueueEntry);
            }
        } else {
            String token = this.connectionService.getToken();
            String host = ConnectionUtil.getHostWithProtocol();
            int port = ConnectionUtil.getPort();
            // The server close is sent only for ids held locally. Any other id is only logged.
            Optional<CallQueueEntry> first = this.callQueueEntries.stream().filter(cq -> cq.getId() == callQueueEntry.getId()).findFirst();
            if (first.isPresent()) {
                try {
                    CloseCallQueueEntryRequest request = new CloseCallQueueEntryRequest(host, port, token, callQueueEntry);
                    request.setResultCallback((httpStatusCode, receivedCallQueueEntries) -> {
                        // On success the caller's object is marked closed and reported as removed
                        // with the flag false. This method itself leaves the local list unchanged.
                        if (httpStatusCode == 200 && receivedCallQueueEntries != null) {
                            List<CallQueueEntry> journalEntriesToRemove = new ArrayList<>();
                            journalEntriesToRemove.add(callQueueEntry);
                            callQueueEntry.setClosedDateTime(TimeUtils.toRfcString(new Date().getTime()));
                            callQueueEntry.setStatus("closed");
                            listeners.forEach(listener -> {
                                listener.onCallQueueEntriesRemoved(journalEntriesToRemove, false);
                            });
                        } else if (httpStatusCode == 401) {
                            connectionService.onForbiddenErrorReceived();
                            logger.error("Server forbid to close CallQueue ID=" + callQueueEntry.getId() + " : " + callQueueEntry.toString());
                        } else {
                            logger.error("Close the CallQueue received error: " + httpStatusCode + ", CQ_ID=" + callQueueEntry.getId() + " : " + callQueueEntry.toString() + "\n::: " + receivedCallQueueEntries);
                        }
                    });
                    request.execute();
                } catch (Exception exception) {
                    logger.error(ExceptionUtils.buildStackTrace(exception));
                }
            } else {
                logger.error("There is not present call Queue ID=" + callQueueEntry.getId() + " : " + callQueueEntry.toString());
            }
        }
    }

    public void createNewCallRequest(CallQueueEntry callQueueEntry) {
        String token = this.connectionService.getToken();
        String host = ConnectionUtil.getHostWithProtocol();
        int port = ConnectionUtil.getPort();
        try {
            CreateCallQueueEntryRequest request = new CreateCallQueueEntryRequest(host, port, token, callQueueEntry);
            request.setResultCallback((httpStatusCode, receivedCallQueueEntries) -> {
                // Any status other than 201 goes to the forbidden handler, not only 401. A success
                // changes nothing locally.
                if (httpStatusCode != 201) {
                    connectionService.onForbiddenErrorReceived();
                }
            });
            request.execute();
        } catch (Exception exception) {
            logger.error(ExceptionUtils.buildStackTrace(exception));
        }
    }
    
    public void dynamicCallRequest(CallQueueEntry callQueueEntry, CallQueueEntryButtonCell.AnswerModeSet answerModeSet) {
     // Requires the requester, the current user and the current user's channel, as
     // acceptCallRequestByNewDynamicGroup does.
     User user = Globals.SERVICE.getUserManager().getUser(callQueueEntry.getReqParty());
     User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
     if (user == null || currentUser == null || currentUser.getChannel() == null) {
         return;
     }

     int parentChannelId = resolveDynamicCallRootId(callQueueEntry);
     long newCallId = System.currentTimeMillis();
     String lastDynamicCallId = String.valueOf(newCallId);
     DynamicCall dynamicCall = new DynamicCall();
     // FDX mode starts a full-duplex video call with the requester, tagged with the request id. It
     // sends no accept request and builds no dynamic group.
     if (answerModeSet == CallQueueEntryButtonCell.AnswerModeSet.FDX) {
         // make duplex call
         VideoCallPlugin videoCallPlugin = Globals.SERVICE.getPluginManager().getPlugin(VideoCallPlugin.class);
         videoCallPlugin.makeMultiFDXCall(new ArrayList<>(Arrays.asList(user.getId())), callQueueEntry.getId());
     } else {
         dynamicCall.setCallId(lastDynamicCallId);
         
    		// TETRA requests get the TetraCallRequestChannel name and others get "dynamic call #"
    		// plus the id. idChannelOfCRQ recognizes both, so onChannelAdded re-sends acceptance
    		// when the channel appears and onChannelRemoved closes the request when it goes.
    		boolean tetraRequest = TetraCallRequestChannel.isTetraRequest(callQueueEntry.getMeta());
    		String channelName = tetraRequest
    				? TetraCallRequestChannel.channelName(callQueueEntry.getId())
    				: "dynamic call #" + callQueueEntry.getId();
     dynamicCall.setChannelName(channelName);
     dynamicCall.setParentChannelId(parentChannelId);
         dynamicCall.setUserIdsToAdd(Arrays.asList(user.getId(), currentUser.getId()));
         int timeout = 0;
         dynamicCall.setTimeout(timeout);
    		// META pairs are copied first and req_party and resp_party are put afterwards, so
    		// those two replace any META keys with the same names.
    		Map<String, String> config = new HashMap<>();
		         if (callQueueEntry.getMeta() != null) {
			             for (MetaKeyValue metaItem : callQueueEntry.getMeta()) {
				                 config.put(metaItem.getKey(), metaItem.getValue());
				             }
         }
		         config.put("req_party", Integer.toString(user.getId()));
		         config.put("resp_party", Integer.toString(currentUser.getId()));
        		if (tetraRequest) {
	            applyTetraCallIdentity(config, callQueueEntry);
			         }
  			DGUCPlugin dgucPlugin = Globals.SERVICE.getPluginManager().getPlugin(DGUCPlugin.class);
         // The call channel is created only after the server confirms the acceptance.
         doAcceptCallRequest(callQueueEntry,
        		         () -> dgucPlugin.createDynamicCallWithConfigs(dynamicCall, false, config));

     }
 }
    public void updateUnreadCallQueueEntryCount() {
        String token = this.connectionService.getToken();
        String host = ConnectionUtil.getHostWithProtocol();
        int port = ConnectionUtil.getPort();
        try {
            GetCallQueueEntryUnreadCountRequest request = new GetCallQueueEntryUnreadCountRequest(host, port, token);
            request.setSuccessCallback(count -> {
                // The count is cached before listeners are told, so a listener that reads
                // getUnreadCallQueueEntryCount sees the new value.
                unreadCallQueueEntryCount = count;
                listeners.forEach(listener -> {
                    listener.onUnreadCallQueueEntryCountReceived(count);
                });
            });
            // Failures other than 401 are ignored.
            request.setFailureCallback(httpStatusCode -> {
                if (httpStatusCode == 401) {
                    connectionService.onForbiddenErrorReceived();
                }
            });
            request.execute();
        } catch (Exception exception) {
            logger.error(ExceptionUtils.buildStackTrace(exception));
        }
    }

    public void markAsRead(CallQueueEntry callQueueEntry) {
        String token = this.connectionService.getToken();
        String host = ConnectionUtil.getHostWithProtocol();
        int port = ConnectionUtil.getPort();
        // Facade entries are never sent to the server.
        if (!callQueueEntry.isFacade()) {
            try {
                MarkCallQueueAsReadRequest request = new MarkCallQueueAsReadRequest(host, port, token, callQueueEntry.getId());
                request.setSuccessCallback(() -> {
                    // The caller's object is marked read either way. Listeners are told only if
                    // its id is still stored, and the unread count is then fetched again.
                    callQueueEntry.setIsReaded(true);
                    if (getCallQueueEntryById(callQueueEntry.getId()) != null) {
                        listeners.forEach(listener -> {
                            listener.onCallQueueEntriesUpdated(Collections.singletonList(callQueueEntry), false);
                        });
                    }
                    updateUnreadCallQueueEntryCount();
                });
                request.setFailureCallback(httpStatusCode -> {
                    if (httpStatusCode == 401) {
                        connectionService.onForbiddenErrorReceived();
                    }
                });
                request.execute();
            } catch (Exception exception) {
                logger.error(ExceptionUtils.buildStackTrace(exception));
            }
        }
    }

    /**
     * Returns the live copy-on-write list, so the caller's changes alter the service's state, and
     * iterating it sees a snapshot.
     */
    public List<CallQueueEntry> getCallQueueEntries() {
        return callQueueEntries;
    }

    public long getUnreadCallQueueEntryCount() {
        return unreadCallQueueEntryCount;
    }

    /**
     * start() later replaces this with a fresh default, so a restriction set before start does not
     * survive it.
     */
    public void setRestriction(Restriction<CallQueueEntry> restriction) {
        this.restriction = restriction;
    }

    public void addListener(CallQueueEntryServiceListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Returns the live listener list, not a copy.
     */
    public List<CallQueueEntryServiceListener> getListener() {
        return this.listeners;
    }

    public void removeListener(CallQueueEntryServiceListener listener) {
        this.listeners.remove(listener);
    }

    private void truncateJournalEntries() {
        List<CallQueueEntry> tempJournalEntries = new ArrayList<>(callQueueEntries);
        // Example: 105 stored entries with a per-page value of 100 remove the first five in list
        // order and report them with the flag false. With 100 or fewer entries nothing happens.
        int countToRemove = tempJournalEntries.size() - RestrictionUtil.getPerPageValue(restriction);
        // subList is taken from a copy, so removeAll on the live list works from a fixed view.
        List<CallQueueEntry> journalEntriesToRemove = countToRemove > 0 ? tempJournalEntries.subList(0, countToRemove) : new ArrayList<>();
        if (countToRemove > 0) {
            callQueueEntries.removeAll(journalEntriesToRemove);
            listeners.forEach(listener -> {
                listener.onCallQueueEntriesRemoved(journalEntriesToRemove, false);
            });
        }
    }

    /**
     * Full loads apply only the permission check here, not the restriction.
     */
    private List<CallQueueEntry> filterValidEntries(List<CallQueueEntry> journalEntries) {
        return journalEntries.stream().filter(this::isCQRowValid).collect(Collectors.toList());
    }

    /**
     * The permission check applies only once start() has set permissionPlugin. It delegates to the
     * list view controller's check of the entry against the user's channels.
     */
    private boolean isCQRowValid(CallQueueEntry callQueueEntry) {
        if (this.permissionPlugin != null) {
            return CallQueueEntryListViewController.checkCallQueueAndUserChannels(callQueueEntry);
        } else {
            return true;
        }
    }

    /**
     * For request 42 it matches "fdx call #42", the TETRA name for 42 and "dynamic call #42". A
     * null channel or null name never matches.
     */
    private boolean idChannelOfCRQ(Channel channel, long cqId) {
        return channel != null && channel.getName() != null &&
                (StringUtils.equals(channel.getName(), "fdx call #" + cqId) ||
                 StringUtils.equals(channel.getName(), TetraCallRequestChannel.channelName(cqId)) ||
                 StringUtils.equals(channel.getName(), "dynamic call #" + cqId));
    }

    @Override
    public void onChannelAdded(Channel channel) {
        // Every added channel, including replays from the list load, re-sends acceptance on a new
        // thread, with an empty callback, for each request whose call channel it is.
        for (CallQueueEntry callQueueEntry : callQueueEntries) {
            if (idChannelOfCRQ(channel, callQueueEntry.getId())) {
                new Thread(() -> {
                    doAcceptCallRequest(callQueueEntry, () -> {
                    });
                }).start();
            }
        }
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        if (currentUser == null) {
            return;
        }
        // Only emergency channels the current user may enter produce a local entry.
        if (!EmergencyPlugin.isChannelEmergency(channel) || !permissionPlugin.canEnter(channel.getId())) {
            return;
        }
        // The setting is stored as text, so any value other than a case-insensitive "true" turns
        // this feature off.
        boolean showEmergenciesAsCallQueueEntries = Boolean.parseBoolean(NorvivexDC.SETTINGS.getSettings(CallQueueSettings.class).getApplicationSetting
                (CallQueueSettingsKey.SHOW_EMERGENCIES_AS_CALL_QUEUE.getKey()));
        if (!showEmergenciesAsCallQueueEntries) {
            return;
        }
        // The emergency user's id is read from the channel's "emergency" config, with "-1" when it
        // is absent. The current user's own emergencies are skipped.
        User userEmg = Globals.SERVICE.getUserManager().getUser(Integer.parseInt(channel.getConfigOrDefault("emergency", "-1")));
        if (userEmg == null || currentUser.getId() == userEmg.getId()) {
            return;
        }
        CallQueueEntry cqe = new CallQueueEntry();
        String creationDate;
        // The creation time is formatted as an ISO-style timestamp with a UTC offset.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        creationDate = sdf.format(new Date());
        // The id is the current epoch time in milliseconds, so each added emergency channel gets a
        // new local id.
        cqe.setId(System.currentTimeMillis());
        cqe.setCreateDateTime(creationDate);
        cqe.setReqParty(userEmg.getId());
        cqe.setTargetChannel(channel.getId());
        // Type 2 marks the entry as an emergency for isEntryEmergency, acceptCallRequest and
        // closeCallRequest. Priority is 1 and status is new.
        cqe.setType(2);
        cqe.setPriority(1);
        cqe.setStatus("new");

        // Copy the channel's analog TSC sequence, if any, into META
        String tscSequence = channel.getConfigOrDefault("analog_tsc_sequence", "");
        cqe.setMeta(AnalogCallRequestMeta.buildEmergencyMeta(userEmg.getName(), channel.getName(), tscSequence));
        // An analog emergency request is placed under the active analog source-system
        // tree, even if the emergency call was initiated from another root.
        if (AnalogCallRequestMeta.isAnalogEmergency(tscSequence)) {
            cqe.setParentChannelId(resolveAnalogSourceChannelId());
        }
        // The stored channel name is what onServerRecordsAdded later uses to match server records
        // to this entry.
        cqe.setChannelName(channel.getName());
        // The entry is added on the JavaFX thread through commandCrqNew, so the restriction,
        // permission and id checks all apply.
        Platform.runLater(() -> {
            commandCrqNew(Collections.singletonList(cqe));
        });
    }

    /**
     * Returns the id of the sip bridge's main channel, under which analog emergency
     * requests are placed, or {@code 0} when the sip bridge plugin is not
     * available or its main channel has not been built yet.
     */
    private int resolveAnalogSourceChannelId() {
        SipBridgePlugin sipPlugin = Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class);
        if (sipPlugin == null || !sipPlugin.isEnabled() || sipPlugin.getController() == null) {
            return 0;
        }
        Channel sipRoot = sipPlugin.getController().getSipMainChannel();
        return sipRoot == null ? 0 : sipRoot.getId();
    }

    /**
     * Resolves the root channel of a dynamic-call request from the request's own
     * source (its {@code meta}), not from the channel currently selected in the UI.
     * The TETRA and SIP roots, the request's known parent channel and the dispatcher
     * default channel are resolved here and handed to {@link DynamicCallRootRule}.
     */
    private int resolveDynamicCallRootId(CallQueueEntry callQueueEntry) {
        // Both roots stay null when the sip bridge is missing, disabled or has no controller, and
        // DynamicCallRootRule then picks among the remaining candidates.
        Integer tetraRootId = null;
        Integer sipRootId = null;
        SipBridgePlugin sipPlugin = Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class);
        if (sipPlugin != null && sipPlugin.isEnabled() && sipPlugin.getController() != null) {
            Channel tetraRoot = sipPlugin.getController().getTetraMainChannel();
            Channel sipRoot = sipPlugin.getController().getSipMainChannel();
            tetraRootId = tetraRoot == null ? null : tetraRoot.getId();
            sipRootId = sipRoot == null ? null : sipRoot.getId();
        }
        int dispatcherRootId = channelPlugin.getDefaultChannelIdForCurrentUser();

        int rootId = DynamicCallRootRule.rootChannelId(callQueueEntry.getMeta(),
                knownRequestParentChannelId(callQueueEntry),
                tetraRootId, sipRootId, dispatcherRootId);

        // The diagnostic line is logged only in debug mode.
        if (Globals.isDebugMode()) {
            logger.warn("TR-1794: dynamic call root for request {}: {} (parent_channel_id={}, technology={}, tetraRoot={}, sipRoot={}, dispatcherRoot={})",
                    callQueueEntry.getId(), rootId, callQueueEntry.getParentChannelId(),
                    CallQueueSourceRule.technologyOf(callQueueEntry.getMeta()),
                    tetraRootId, sipRootId, dispatcherRootId);
        }
        return rootId;
    }

    /**
     * Hands the subscriber SSI of a TETRA request over to the sip bridge
     * controller, which puts the call identity into the call channel config.
     */
    private void applyTetraCallIdentity(Map<String, String> config, CallQueueEntry callQueueEntry) {
        SipBridgePlugin sipPlugin = Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class);
        // Without the plugin or its controller the config is left unchanged. The enabled flag is
        // not checked here.
        if (sipPlugin == null || sipPlugin.getController() == null) {
            return;
        }
        String subscriberSsi = TetraCallRequestChannel.subscriberSsi(callQueueEntry.getMeta());
        sipPlugin.getController().putTetraCallIdentity(config, subscriberSsi);
        if (Globals.isDebugMode()) {
            logger.warn("TR-1794: TETRA call channel for request {}: name={}, {}={}",
                    callQueueEntry.getId(), TetraCallRequestChannel.channelName(callQueueEntry.getId()),
                    "tetra_ssi",
                    subscriberSsi);
        }
    }

    /**
     * Returns the request's own parent channel id when it references a channel the
     * client actually knows, or {@code null} when it is unset ({@code 0} or less)
     * or stale – so the rule never targets a channel that is not in the current tree.
     */
    private Integer knownRequestParentChannelId(CallQueueEntry callQueueEntry) {
        int parentChannelId = callQueueEntry.getParentChannelId();
        if (parentChannelId <= 0 || channelPlugin == null
                || channelPlugin.getChannel(parentChannelId) == null) {

            return null;
        }
        return parentChannelId;
    }

    @Override
    public void onChannelUpdated(Channel channel) {
        // Any update to a non-emergency channel closes the open emergency entry targeting it, on
        // the JavaFX thread. Later updates do nothing more because closed entries are skipped.
        if (channel != null) {
            if (!EmergencyPlugin.isChannelEmergency(channel)) {
                Platform.runLater(() -> closeEmergencyEntryForChannel(channel.getId()));
            }
        }
    }

    @Override
    public void onChannelRemoved(Channel channel) {
        // Removing a request's call channel closes that request on its own thread.
        for (CallQueueEntry callQueueEntry : callQueueEntries) {
            if (idChannelOfCRQ(channel, callQueueEntry.getId())) {
                new Thread(() -> closeCallRequest(callQueueEntry)).start();
            }
        }
        // Only the first entry targeting the removed channel is marked closed and reported. It
        // stays in the list.
        for (CallQueueEntry cqe : new ArrayList<>(this.callQueueEntries)) {
            if (cqe.getTargetChannel() == channel.getId()) {
                cqe.setStatus("closed");
                cqe.setClosedDateTime(TimeUtils.toRfcString(new Date().getTime()));
                commandCrqClose(Collections.singletonList(cqe));
                break;
            }
        }
    }

    private void closeEmergencyEntryForChannel(int channelId) {
        // Iterates a copy and closes only the first open emergency entry for the channel. Status
        // is compared ignoring case.
        for (CallQueueEntry cqe : new ArrayList<>(this.callQueueEntries)) {
            if (cqe.getTargetChannel() == channelId
                    && isEntryEmergency(cqe)
                    && !"closed".equalsIgnoreCase(cqe.getStatus())) {
                cqe.setStatus("closed");
                cqe.setClosedDateTime(TimeUtils.toRfcString(new Date().getTime()));
                commandCrqClose(Collections.singletonList(cqe));
                break;
            }
        }
    }

    public static boolean isEntryEmergency(CallQueueEntry callQueueEntry) {
        return callQueueEntry.getType() == 2;
    }

    @Override
    public void onServerRecordsAdded(List<IServerRecord> serverRecords) {
        List<IServerRecord> records = new LinkedList<>(serverRecords);
        List<CallQueueEntry> result = new ArrayList<>();
        for (IServerRecord record : records) {
            if (record.isEmergency()) {
                CallQueueEntry callQueueEntry = new CallQueueEntry();
                // The id is the record's start time as a number. The creation time is the start
                // time, and the end time is copied only when it is non-empty.
                callQueueEntry.setId(record.getBeginAsLong());
                callQueueEntry.setCreateDateTime(record.getBegin());
                if (StringUtils.isNotEmpty(record.getEnd())){
                    callQueueEntry.setClosedDateTime(record.getEnd());
                }
                findAccepted(callQueueEntry, record.getSender(), record.getPttsChanges());
                // The requester is the record's sender, or -1 when there is none. The target and
                // parent channels are both -1.
                callQueueEntry.setReqParty(record.getSender() != null ? record.getSender().getId() : -1);
                callQueueEntry.setTargetChannel(-1);
                // META gets "-" for sip_phones, and for sip_resource the record's channel name, or
                // "Emergency" when there is no channel.
                MetaKeyValue[] m = {
                    new MetaKeyValue("sip_phones", "-"),
                    new MetaKeyValue("sip_resource", (record.getChannel() != null ? record.getChannel().getName() : "Emergency"))
                };
                callQueueEntry.setMeta(m);
                callQueueEntry.setParentChannelId(-1);
                callQueueEntry.setType(2);
                callQueueEntry.setPriority(1);
                // Entries built from records are always closed.
                callQueueEntry.setStatus("closed");
                // If a stored entry has the record's channel name, the record is merged into that
                // entry under its id on the JavaFX thread. Setting record to null marks it handled
                // so it is not added as new, and only the first match counts.
                for (CallQueueEntry findItem : callQueueEntries) {
                    if (findItem.getChannelName() != null && record.getChannel() != null && findItem.getChannelName().equals(record.getChannel().getName())) {
                        callQueueEntry.setId(findItem.getId());
                        Platform.runLater(() -> commandCrqUpdate(callQueueEntry));
                        record = null;
                        break;
                    }
                }
                if (record != null) {
                    result.add(callQueueEntry);
                }
            }
        }
        // Unmatched entries are added one by one on the JavaFX thread through commandCrqNew, so
        // the checks and id dedup apply.
        Platform.runLater(() -> {
            for (CallQueueEntry callQueueEntry : result) {
                commandCrqNew(Collections.singletonList(callQueueEntry));
            }
        });
    }

    private void findAccepted(CallQueueEntry cqe, ServerRecordUser sender, List<ServerRecordChange> pttsChanges) {
        // No acceptance is set when there are no changes or no sender.
        if (pttsChanges == null || sender == null) return;
        for (ServerRecordChange pttsChange : pttsChanges) {
            // Every change by someone other than the sender overwrites the fields, so the last one
            // wins. Example: changes by the sender, user 7 and user 9 leave acceptance by 9 at 9's
            // start time.
            if (pttsChange.getUserId() != sender.getId()){
                cqe.setAcceptedBy(pttsChange.getUserId());
                cqe.setAcceptedDateTime(pttsChange.getBegin());
            }
        }
    }

    /**
     * Removed records leave the entries already built from them in place.
     */
    @Override
    public void onServerRecordsRemoved(List<IServerRecord> records) {

    }

}
