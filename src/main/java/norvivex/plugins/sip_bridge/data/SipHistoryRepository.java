/*
 * Holds an observable list of this session's SIP calls for the UI and sends each added call to the
 * server as a journal record. List changes always run on the JavaFX thread. The journal write is
 * an HTTP request, and its outcome is only logged. add does both, so the on-screen list and the
 * journal get the same call.
 */
package norvivex.plugins.sip_bridge.data;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ConnectionUtil;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.sip_bridge.model.SipCall;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * The recent SIP calls of this session, newest first, and their records in the user journal of
 * the dispatcher server (POST {server}/api/event_journal/v1/events).
 */
public class SipHistoryRepository {

    private static final Logger logger = LoggerFactory.getLogger(SipHistoryRepository.class.getName());
    private static final Gson gson = new Gson();

    private final ObservableList<SipHistoryItem> items = FXCollections.observableArrayList();

    public void clear() {
        // A clear from another thread is deferred to the FX thread, so the list may still hold
        // items right after this returns.
        runOnFx(items::clear);
    }

    public ObservableList<SipHistoryItem> getAll() {
        return items;
    }

    /**
     * Puts the call on top of the recent list and writes its journal record.
     */
    public void add(SipHistoryItem item, String action, SipHistoryData data) {
        // The list update may be deferred while the request below is sent at once; neither waits
        // for the other.
        runOnFx(() -> items.addFirst(item));
        newJournalRecord(item, action, data);
    }

    /**
     * Writes a journal record of the given type for the call. The remote side is the journal's
     * sender of an incoming call and its receiver otherwise.
     */
    public static void newJournalRecord(SipHistoryItem item, String action, SipHistoryData data) {
        int remoteId = -1;
        try {
            // A missing client map or id, or an id that is not a number, leaves the remote side as
            // -1.
            remoteId = Integer.parseInt(data.getClient().get("id"));
        } catch (Exception ignore) {
        }
        // For user 12 and client id "40", an incoming call is stored from 40 to 12, and any other
        // direction from 12 to 40.
        boolean incoming = SipCall.Direction.Incoming.toString().equals(item.direction());
        JsonObject record = new JsonObject();
        record.addProperty("type", action);
        record.addProperty("fromUser", incoming ? remoteId : item.userId());
        record.addProperty("toUser", incoming ? item.userId() : remoteId);
        // The data is embedded as a JSON string, not as a nested object.
        record.addProperty("data", gson.toJson(data));
        new JournalRecordRequest(ConnectionUtil.getServerUrl().toString(),
                ConnectionPlugin.getConnectionService().getToken(), record.toString()).execute();
    }

    private static void runOnFx(Runnable r) {
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }

    private static class JournalRecordRequest extends Request {

        private final String body;

        JournalRecordRequest(String url, String accessKey, String body) {
            super(Method.POST, String.format("%s/api/event_journal/v1/events", url), accessKey);
            this.body = body;
        }

        @Override
        protected void onBeforeSend() {
            setData(body);
        }

        @Override
        protected void onResponseReceived(HttpResponse httpResponse) {
            int code = httpResponse.getStatusLine().getStatusCode();
            // Both 200 and 201 count as stored. Other codes log the response body, or just the
            // code when the body cannot be read.
            if (code != 200 && code != 201) {
                try {
                    logger.error("journal record {} not stored: {} {}", body, code, EntityUtils.toString(httpResponse.getEntity()));
                } catch (Exception e) {
                    logger.error("journal record {} not stored: {}", body, code);
                }
            }
        }

        @Override
        protected void onError(String errorMessage) {
            logger.error("journal record {} not stored: {}", body, errorMessage);
        }
    }
}
