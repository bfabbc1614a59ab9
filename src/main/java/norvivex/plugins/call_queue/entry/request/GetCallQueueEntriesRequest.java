/*
 * Sends a GET for the call request queue and turns the JSON reply into a list of CallQueueEntry
 * objects. The constructor builds the whole URL from host, port and a restriction before the
 * request exists, so filters, page size and sort order are fixed per instance. On a response,
 * onResponseReceived reads the body, converts each entry through CallQueueEntryService and passes
 * the status code and list to the callback given to setResultCallback. That callback has to be set
 * before a response is handled.
 */
package norvivex.plugins.call_queue.entry.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.RestrictionUtil;
import norvivex.plugins.call_queue.entry.CallQueueEntry;
import norvivex.plugins.call_queue.entry.CallQueueEntryService;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

public class GetCallQueueEntriesRequest extends Request {
    private static final Logger logger = LoggerFactory.getLogger(GetCallQueueEntriesRequest.class.getName());
    /**
     * One shared Gson with default settings, used only to map the "call_requests" array onto
     * CallQueueEntry objects.
     */
    private static final Gson gson = new GsonBuilder().create();

    /**
     * Receives the HTTP status code and the parsed entries; the list is empty for any code other
     * than 200 or when the body has no "call_requests" key.
     */
    private BiConsumer<Integer, List<CallQueueEntry>> resultCallback;

    public GetCallQueueEntriesRequest(String host, int port, String token, Restriction<CallQueueEntry> restriction) throws UnsupportedEncodingException {
        super(Method.GET, buildUrl(host, port, restriction), token);
    }

    /**
     * Always asks for page 1, sorted by id in descending order (newest first), with the page size
     * taken from the restriction. A restriction that serializes to "[]" adds no filters parameter,
     * giving host:port/api/calls/request_queue?page=1&per_page=N&sort_dir=desc&sort=id. The host
     * is inserted exactly as given, so any scheme must already be part of it.
     */
    private static String buildUrl(String host, int port, Restriction<CallQueueEntry> restriction) throws UnsupportedEncodingException {
        String restrictionJson = RestrictionUtil.getJson(restriction);

        if ("[]".equals(restrictionJson))
            restrictionJson = "";
        else {
            // The filter JSON is URL-encoded so its brackets, quotes and commas survive in the
            // query string; naming the charset as a string is what makes this method declare
            // UnsupportedEncodingException.
            restrictionJson = "&filters=" + URLEncoder.encode(restrictionJson, "UTF-8");
        }

        return String.format("%s:%d/api/calls/request_queue?page=1&per_page=%d&sort_dir=desc&sort=id%s",
            host,
            port,
            RestrictionUtil.getPerPageValue(restriction),
            restrictionJson
        );
    }

    @Override
    protected void onBeforeSend() {
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        // The list starts empty so the callback always gets a non-null list, even when nothing is
        // parsed.
        try {
            List<CallQueueEntry> journalEntries = new ArrayList<>();
            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
            // Only a 200 reply is parsed; other codes still reach the callback, with an empty
            // list.
            if (httpStatusCode == 200) {
                Reader reader = new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8);
                // The TypeToken keeps the generic element type, so Gson builds CallQueueEntry
                // objects rather than plain maps.
                final Type dataType = new TypeToken<List<CallQueueEntry>>() {}.getType();
                JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                JsonArray jsonArray = jsonObject.has("call_requests") ? jsonObject.getAsJsonArray("call_requests") : null;
                if (jsonArray != null) {
                    journalEntries = gson.fromJson(jsonArray, dataType);
                    for (CallQueueEntry journalEntry : journalEntries) {
                            // Each parsed entry goes through this conversion one by one; any value
                            // it returns is not used, so only its effect on the entry counts.
                            CallQueueEntryService.toCrossServerCQRequest(journalEntry);
                    }
                }
            }
            resultCallback.accept(httpStatusCode, journalEntries);

        } catch (Exception e) {
            // Any exception from reading, parsing, conversion or the callback is logged. If it is
            // thrown before the accept call, the callback never runs for this response.
            logger.error(ExceptionUtils.buildStackTrace(e));
        }
    }

    @Override
    protected void onError(String errorMessage) {

    }

    public void setResultCallback(BiConsumer<Integer, List<CallQueueEntry>> resultCallback) {
        this.resultCallback = resultCallback;
    }
}
