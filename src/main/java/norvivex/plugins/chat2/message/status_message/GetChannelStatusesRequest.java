/*
 * Fetches the current status of channels and hands the parsed list to one of two callbacks. The
 * constructor fixes the GET URL, onResponseReceived handles a reply and onError a transport
 * message. A 200 reply is read as UTF-8 JSON and its channel_statuses array is turned into
 * ChannelStatus objects; any other code, a read or parse exception, or an error ends in the
 * failure callback. Both callbacks are called without null checks, so set them before sending.
 */
package norvivex.plugins.chat2.message.status_message;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * GET of the status of every channel that has one; the answer is {"channel_statuses": [...]}.
 */
public class GetChannelStatusesRequest extends Request {

    private static final Gson gson = new Gson();

    private BiConsumer<Integer, List<ChannelStatus>> successCallback;
    private Consumer<String> failureCallback;

    public GetChannelStatusesRequest(String url, String token) {
        super(Method.GET, String.format("%s/api/status_messages/channels", url), token);
    }

    @Override
    protected void onBeforeSend() {
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        int code = httpResponse.getStatusLine().getStatusCode();
        try {
            // A non-200 code such as 404 reaches the failure callback as "HTTP 404" and the body
            // is not read.
            if (code != HttpStatus.SC_OK) {
                failureCallback.accept("HTTP " + code);
                return;
            }
            JsonObject answer = JsonParser.parseReader(new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8)).getAsJsonObject();
            // The anonymous TypeToken subclass keeps the List<ChannelStatus> element type that
            // erasure would otherwise lose.
            List<ChannelStatus> list = gson.fromJson(answer.get("channel_statuses"), new TypeToken<List<ChannelStatus>>() {}.getType());
            successCallback.accept(code, list);
        } catch (Exception exception) {
            // String.valueOf turns a null exception message into the text "null" rather than
            // passing null on.
            failureCallback.accept(String.valueOf(exception.getMessage()));
        }
    }

    @Override
    protected void onError(String errorMessage) {
        failureCallback.accept(errorMessage);
    }

    public void setSuccessCallback(BiConsumer<Integer, List<ChannelStatus>> successCallback) {
        this.successCallback = successCallback;
    }

    public void setFailureCallback(Consumer<String> failureCallback) {
        this.failureCallback = failureCallback;
    }
}
