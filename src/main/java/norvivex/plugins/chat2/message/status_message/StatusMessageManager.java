/*
 * Caches the server's status messages and the status set on each channel, and tells registered
 * listeners about changes. start loads the status messages first and loads channel statuses only
 * in that request's success callback, so each channel status can be resolved to a cached message
 * when listeners are told. Afterwards onDataReceived applies pushed create, update and delete
 * events to the same two observable lists. Each listener follows one channel id and gets
 * per-channel notifications only for that id, while create, update and delete of status messages
 * go to every listener. getAllSTM and getChannelStatuses read the token from the connection
 * service, so start must run before them.
 */
package norvivex.plugins.chat2.message.status_message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.Callback;
import norvivex.dc.common.ConnectionUtil;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;

public class StatusMessageManager implements ConnectionServiceListener {
    private static final Logger logger = LoggerFactory.getLogger(StatusMessageManager.class.getName());
    private static final Gson gson = new GsonBuilder().create();
    private ConnectionService connectionService;

    private final ObservableList<StatusMessage> statusMessages = FXCollections.observableArrayList();
    private final ObservableList<ChannelStatus> channelStatuses = FXCollections.observableArrayList();

    /**
     * Maps each listener to the single channel id it follows; adding the same listener again
     * replaces its channel id.
     */
    private final HashMap<StatusMessageListener, Integer> listeners = new HashMap<>();

    /**
     * After registering, replays the cached status of channelId to the new listener so it need not
     * wait for the next push; the message passed is null when the status id has no cached message.
     */
    public void addListener(StatusMessageListener listener, int channelId) {
        listeners.put(listener, channelId);

        // Iterates over a snapshot so that changes to the observable list during the loop cannot
        // disturb the iteration; the other snapshot copies in this class serve the same purpose.
        List<ChannelStatus> channelStatusesStable = new ArrayList<>(channelStatuses);
        for (ChannelStatus channelStatus: channelStatusesStable) {
            if (channelStatus.getChannelId() == channelId) {
                listener.statusMessageReceived(channelStatus.getChannelId(),
                        getStatusMessage(channelStatus.getStatusId()));
            }
        }
    }

    /**
     * Linear scan returning the first cached message with this id, or null when none matches, as
     * for the -1 status id that cs_delete sets.
     */
    private StatusMessage getStatusMessage(int id) {
        List<StatusMessage> stms = new ArrayList<>(statusMessages);
        for (StatusMessage statusMessage: stms) {
            if (statusMessage.getId() == id) {
                return statusMessage;
            }
        }
        return null;
    }

    @SuppressWarnings({"SimplifiableIfStatement", "unused"})
    private StatusMessage getStatusMessageByChannel(int channelId) {
        ChannelStatus channelStatus = getStatusByChannel(channelId);
        return channelStatus != null ? getStatusMessage(channelStatus.getStatusId()) : null;
    }

    /**
     * Returns the first status for the channel, or null; cs_create removes the earlier entry
     * before adding, so pushed statuses do not pile up per channel.
     */
    private ChannelStatus getStatusByChannel(int channelId) {
        List<ChannelStatus> channelStatusesStable = new ArrayList<>(channelStatuses);
        for (ChannelStatus channelStatus: channelStatusesStable) {
            if (channelStatus.getChannelId() == channelId) {
                return channelStatus;
            }
        }
        return null;
    }

    public void removeListener(StatusMessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * The connection listener is registered before the lists are requested, so push events may
     * change the lists before the initial responses arrive; each response then clears and replaces
     * its whole list.
     */
    public void start(ConnectionService connectionService) {
        this.connectionService = connectionService;
        connectionService.addListener(this);

        getAllSTM((integer, statusMessages) -> {
            this.statusMessages.clear();
            this.statusMessages.addAll(statusMessages);

            List<StatusMessage> stms = new ArrayList<>(statusMessages);
            for (StatusMessage statusMessage: stms) {
              // Every listener gets one statusMessageCreated per loaded message, regardless of the
              // channel it follows.
              listeners.keySet().forEach(l -> l.statusMessageCreated(statusMessage));
            }

            getChannelStatuses((integer2, channelStatuses) -> {
                this.channelStatuses.clear();
                this.channelStatuses.addAll(channelStatuses);

                // Each loaded channel status is delivered only to listeners following that
                // channel.
                channelStatuses.forEach(this::onChannelStatusReceived);
            }, e -> logger.error(String.format("Unable to get ChannelStatus list: \n%s", e)));
        }, e -> logger.error(String.format("Unable to get StatusMessage list: \n%s", e)));
    }

    /**
     * Sends the channel's status, resolved to a cached message (null if missing), to every
     * listener whose channel id matches; iterating a copy of the entries lets listeners add or
     * remove themselves during the callback.
     */
    private void onChannelStatusReceived(ChannelStatus cs) {
        for (Map.Entry<StatusMessageListener, Integer> entry: new ArrayList<>(listeners.entrySet())) {
            if (entry.getValue() == cs.getChannelId()) {
                entry.getKey().statusMessageReceived(cs.getChannelId(), getStatusMessage(cs.getStatusId()));
            }
        }
    }

    /**
     * Only the status messages are cleared; channel statuses, listeners and the connection service
     * reference remain.
     */
    public void stop() {
        connectionService.removeListener(this);
        statusMessages.clear();
    }

    @SuppressWarnings("unused")
    public void get(Long locationId, BiConsumer<Integer, StatusMessage> successCallback, Callback failureCallback) {

    }

    /**
     * Builds a request against the configured server URL with the session token and runs it;
     * results arrive only through the two callbacks.
     */
    public void getAllSTM(BiConsumer<Integer, List<StatusMessage>> successCallback, Consumer<String> failureCallback) {
        GetListStatusMessagesRequest request = new GetListStatusMessagesRequest(
                ConnectionUtil.getServerUrl().toString(), connectionService.getToken());
        request.setSuccessCallback(successCallback);
        request.setFailureCallback(failureCallback);
        request.execute();
    }

    public void getChannelStatuses(BiConsumer<Integer, List<ChannelStatus>> successCallback,
                                   Consumer<String> failureCallback) {
        GetChannelStatusesRequest request = new GetChannelStatusesRequest(
                ConnectionUtil.getServerUrl().toString(), connectionService.getToken());
        request.setSuccessCallback(successCallback);
        request.setFailureCallback(failureCallback);
        request.execute();
    }

    public List<StatusMessage> getPermittedStatusMessages() {
        List<StatusMessage> result = new ArrayList<>();
        List<StatusMessage> stms = new ArrayList<>(statusMessages);
        for (StatusMessage statusMessage: stms) {
            if (statusMessage.isAccessed()) {
                result.add(statusMessage);
            }
        }
        return result;
    }

    /**
     * Parses the text to a tree first; getAsJsonObject throws IllegalStateException when the
     * payload is not a JSON object.
     */
    private StatusMessage jsonStringToSTM(String jsonString) {
        JsonObject jsonObject = new JsonParser().parse(jsonString).getAsJsonObject();
        return gson.fromJson(jsonObject, StatusMessage.class);
    }

    @Override
    public void onDataReceived(String type, String data) {
        // Events with a null, empty or whitespace-only type or data are ignored, as are types not
        // matched by any case below.
        if (StringUtils.isAnyBlank(type, data)) {
            return;
        }

        switch (type) {
            case "stm_create": {
                StatusMessage statusMessage = jsonStringToSTM(data);
                statusMessages.add(statusMessage);
                listeners.keySet().forEach(l -> l.statusMessageCreated(statusMessage));
                break;
            }
            case "stm_update": {
                StatusMessage statusMessage = jsonStringToSTM(data);
                List<StatusMessage> stms = new ArrayList<>(statusMessages);
                for (StatusMessage stm: stms) {
                    if (stm.getId() == statusMessage.getId()) {
                        // Copies the new fields into the existing instance rather than replacing
                        // it, so the list and anyone holding the object see the change; only the
                        // first message with that id is updated.
                        stm.copyFrom(statusMessage);
                        break;
                    }
                }
                // Listeners are told even when no cached message had the id, and they receive the
                // parsed object, not the cached one.
                listeners.keySet().forEach(l -> l.statusMessageUpdated(statusMessage));
                break;
            }
            case "stm_delete": {
                List<StatusMessage> toRemove = new ArrayList<>();
                // The payload is a JSON array of message ids, e.g. [3,7]: cached messages 3 and 7
                // are removed and each listener gets statusMessageDeleted(3) and
                // statusMessageDeleted(7), also for ids that were not cached.
                List<Integer> deletedSTMs = gson.fromJson(data, new TypeToken<List<Integer>>(){}.getType());
                List<StatusMessage> stms = new ArrayList<>(statusMessages);
                for (StatusMessage stm: stms) {
                    if (deletedSTMs.contains(stm.getId())) {
                        toRemove.add(stm);
                    }
                }
                statusMessages.removeAll(toRemove);
                listeners.keySet().forEach(l -> deletedSTMs.forEach(l::statusMessageDeleted));
                break;
            }
            case "cs_create":
                ChannelStatus channelStatus = gson.fromJson(data, ChannelStatus.class);

                // A channel holds one status here: the previous one is removed before the new one
                // is added and announced.
                ChannelStatus oldStatus = getStatusByChannel(channelStatus.getChannelId());
                if (oldStatus != null) {
                    channelStatuses.remove(oldStatus);
                }
                channelStatuses.add(channelStatus);

                onChannelStatusReceived(channelStatus);
                break;
            case "cs_delete":
                // The payload is an array of channel ids; matching statuses are collected first so
                // that every lookup happens before any removal.
                Integer[] removed = gson.fromJson(data, Integer[].class);
                List<ChannelStatus> removedStatuses = new ArrayList<>();
                for (Integer chId: removed) {
                    ChannelStatus cs = getStatusByChannel(chId);
                    if (cs != null) {
                        removedStatuses.add(cs);
                    }
                }
                for (ChannelStatus cs: removedStatuses) {
                    // Status id -1 is set before notifying, so the channel's listeners receive the
                    // lookup for -1, which is null unless a cached message has that id; the status
                    // is then dropped from the list.
                    cs.setStatusId(-1);
                    onChannelStatusReceived(cs);
                    channelStatuses.remove(cs);
                }
                break;
        }
    }

    /**
     * Returns null both when no message has the id and when the matching message is not
     * accessible.
     */
    public StatusMessage getPermittedSTMById(Integer statusMessageId) {
        List<StatusMessage> stms = new ArrayList<>(statusMessages);
        for (StatusMessage statusMessage: stms) {
            if (statusMessage.getId() == statusMessageId) {
                return statusMessage.isAccessed() ? statusMessage : null;
            }
        }
        return null;
    }

    /**
     * Forwards a status straight to the listeners of channelId without touching the cached channel
     * statuses.
     */
    public void onStatusMessageReceived(int channelId, StatusMessage statusMessage) {
        listeners.entrySet().stream()
                .filter(e -> e.getValue() == channelId)
                .forEach(e -> e.getKey().statusMessageReceived(channelId, statusMessage));
    }
}
