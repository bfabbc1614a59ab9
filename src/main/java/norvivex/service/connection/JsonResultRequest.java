/*
 * Base for session requests with JSON answers. The Request base sends the request and calls
 * onResponseReceived or onError, which this class turns into the result or failure callback.
 * Subclasses fix the method and URL in their constructor and fill in any body in onBeforeSend.
 */
package norvivex.service.connection;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.Callback;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * A session request whose answer is a JSON object: the result callback gets the HTTP status and the
 * object as a map (numbers as Double, an empty map for a body that is not a JSON object); the
 * failure callback runs when the request could not be made.
 */
abstract class JsonResultRequest extends Request {
    private static final Logger logger = LoggerFactory.getLogger(JsonResultRequest.class.getName());
    private static final Gson gson = new Gson();

    private Callback failureCallback;
    private BiConsumer<Integer, Map<String, Object>> resultCallback;

    JsonResultRequest(Method method, String url, String token) {
        super(method, url, token);
    }

    public void setFailureCallback(Callback failureCallback) {
        this.failureCallback = failureCallback;
    }

    public void setResultCallback(BiConsumer<Integer, Map<String, Object>> resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        int status = httpResponse.getStatusLine().getStatusCode();
        // Starts empty so that a missing, null or unparsable body still reaches the callback as an
        // empty map, never as null.
        Map<String, Object> data = new HashMap<>();
        if (httpResponse.getEntity() != null) {
            try (Reader reader = new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8)) {
                // With this type, Gson turns JSON numbers into Double, so
                // {"success":true,"expires_at":5} gives success true and expires_at 5.0.
                Map<String, Object> parsed = gson.fromJson(reader, new TypeToken<Map<String, Object>>() {}.getType());
                // fromJson returns null for an empty body, and in that case the empty map is kept.
                if (parsed != null) {
                    data = parsed;
                }
            } catch (Exception notJson) {
                logger.warn("Answer with status {} is not a JSON object: {}", status, notJson.getMessage());
            }
        }
        // Without a result callback the answer is read and then dropped.
        if (resultCallback != null) {
            resultCallback.accept(status, data);
        }
    }

    @Override
    protected void onError(String errorMessage) {
        // The error message is not passed on, so the failure callback only learns that the request
        // failed.
        if (failureCallback != null) {
            failureCallback.call();
        }
    }
}
