/*
 * Shared base of the create, accept and close commands. It serializes one entry with Gson before
 * sending, and it parses the reply into a status code plus a list of entries. The Request base
 * drives the hooks; only the response path reaches the result callback. Subclasses supply the
 * method and URL, usually by filling the PATH template.
 */
package norvivex.plugins.call_queue.entry.request;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;
import norvivex.plugins.call_queue.entry.CallQueueEntry;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * A request that sends one call request as JSON and gets the HTTP status and the requests of the
 * answer ({"call_requests":[...]}, or an empty list).
 */
abstract class CallQueueEntryRequest extends Request {
    private static final Logger logger = LoggerFactory.getLogger(CallQueueEntryRequest.class.getName());
    static final Gson gson = new GsonBuilder().create();
    /**
     * Format template in which %s takes the host and %d the port; subclasses append their suffix
     * before formatting.
     */
    static final String PATH = "%s:%d/api/calls/request_queue";

    private final CallQueueEntry callQueueEntry;
    /**
     * Optional; if it is not set before the reply arrives, the parsed result is dropped.
     */
    private BiConsumer<Integer, List<CallQueueEntry>> resultCallback;

    CallQueueEntryRequest(Method method, String url, String token, CallQueueEntry callQueueEntry) {
        super(method, url, token);
        this.callQueueEntry = callQueueEntry;
    }

    public void setResultCallback(BiConsumer<Integer, List<CallQueueEntry>> resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    protected void onBeforeSend() {
        // The body is built in this hook, not in the constructor, from the entry's fields at the
        // time the hook runs.
        setData(gson.toJson(callQueueEntry));
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
        // Starts as an empty list, so the callback gets an empty list when the body is missing, is
        // not an object, lacks "call_requests" or fails to parse.
        List<CallQueueEntry> entries = new ArrayList<>();
        try {
            if (httpResponse.getEntity() != null) {
                Reader reader = new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8);
                JsonElement json = JsonParser.parseReader(reader);
                // Any other shape, such as a bare array, leaves the list empty, while the status
                // code still reaches the callback.
                if (json.isJsonObject() && json.getAsJsonObject().has("call_requests")) {
                    entries = gson.fromJson(json.getAsJsonObject().get("call_requests"), new TypeToken<List<CallQueueEntry>>() {}.getType());
                }
            }
        } catch (Exception e) {
            // Read and parse failures are only logged; the status code is still delivered below.
            logger.error(ExceptionUtils.buildStackTrace(e));
        }
        if (resultCallback != null) {
            resultCallback.accept(httpStatusCode, entries);
        }
    }

    @Override
    protected void onError(String errorMessage) {
        // Transport failures end here and are only logged; resultCallback is not invoked on this
        // path.
        logger.error("Call queue request failed: {}", errorMessage);
    }
}
