/*
 * Builds the GET request for one user's journal and turns the reply into a list of UserJournal.
 * Callers set both callbacks before the request runs, because neither is checked for null. For
 * each response exactly one of them is called: a 200 reply whose "events" array parses goes to the
 * success consumer, and every other outcome goes to the failure callback. Those other outcomes are
 * another status, a read or parse error, an exception thrown by the success consumer itself, or a
 * transport error reported through onError.
 */
package norvivex.plugins.event_journal.request;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.Callback;
import norvivex.plugins.event_journal.model.UserJournal;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * GET {server}/api/event_journal/v1/events?user_id=N: {"events":[...]}, the user journal records of
 * the user, newest first.
 */
public class GetEventListRequest extends Request {
    private static final Logger logger = LoggerFactory.getLogger(GetEventListRequest.class.getName());
    private static final Gson gson = new Gson();
    /**
     * The TypeToken keeps the generic element type, so Gson builds UserJournal objects rather than
     * generic maps.
     */
    private static final Type LIST_TYPE = new TypeToken<List<UserJournal>>() {}.getType();

    private Consumer<List<UserJournal>> successCallback;
    private Callback failureCallback;

    public GetEventListRequest(String url, int userId, String token) {
        // E.g. a url ending in ":8443" and userId 12 give
        // ".../api/event_journal/v1/events?user_id=12".
        super(Method.GET, String.format("%s/api/event_journal/v1/events?user_id=%d", url, userId), token);
    }

    public void setSuccessCallback(Consumer<List<UserJournal>> successCallback) {
        this.successCallback = successCallback;
    }

    public void setFailureCallback(Callback failureCallback) {
        this.failureCallback = failureCallback;
    }

    @Override
    protected void onBeforeSend() {
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        // Only exactly 200 counts as success; any other status, 2xx included, skips straight to
        // the failure callback.
        if (httpResponse.getStatusLine().getStatusCode() == 200) {
            try (Reader reader = new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8)) {
                // When the object has no "events" key, get returns null and Gson turns that into a
                // null list, which reaches the success consumer; the return keeps the failure
                // callback from running as well.
                successCallback.accept(gson.fromJson(JsonParser.parseReader(reader).getAsJsonObject().get("events"), LIST_TYPE));
                return;
            } catch (Exception e) {
                logger.error("User journal not read: {}", e.toString());
            }
        }
        // Reached for a non-200 status and after any exception caught above.
        failureCallback.call();
    }

    @Override
    protected void onError(String errorMessage) {
        logger.error("User journal request failed: {}", errorMessage);
        failureCallback.call();
    }
}
