/*
 * Fetches the connector's trunks with a GET and turns the JSON body into trunk DTOs for the
 * success callback. A non-200 status, a body that is not a JSON object, or a parse error all go to
 * the failure callback. Both callbacks must be set before the request is sent, because they are
 * called without a null check.
 */
package norvivex.plugins.dguc.cross_server.service_trunk;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * GET of the connector's trunks; the answer is {"trunks": [...]}.
 */
public class GetListCSTrunkRequest extends Request {

    private static final Gson gson = new Gson();

    private BiConsumer<Integer, List<CSTrunkDto>> successCallback;
    private Consumer<String> failureCallback;

    public GetListCSTrunkRequest(String url, String token) {
        super(Method.GET, String.format("%s/api/connector/trunks", url), token);
    }

    @Override
    protected void onBeforeSend() {
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        int code = httpResponse.getStatusLine().getStatusCode();
        try {
            if (code != HttpStatus.SC_OK) {
                failureCallback.accept("Error to get the trunks (" + code + ")");
                return;
            }
            JsonObject answer = JsonParser.parseReader(new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8)).getAsJsonObject();
            // A body without a "trunks" key gives a null list rather than an empty one, because
            // Gson returns null for a null element.
            List<CSTrunkDto> trunks = gson.fromJson(answer.get("trunks"), new TypeToken<List<CSTrunkDto>>() {}.getType());
            // The success callback runs inside the try, so an exception it throws is also reported
            // to the failure callback.
            successCallback.accept(code, trunks);
        } catch (Exception exception) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // passing null on.
            failureCallback.accept(String.valueOf(exception.getMessage()));
        }
    }

    @Override
    protected void onError(String errorMessage) {
        failureCallback.accept(errorMessage);
    }

    public void setSuccessCallback(BiConsumer<Integer, List<CSTrunkDto>> successCallback) {
        this.successCallback = successCallback;
    }

    public void setFailureCallback(Consumer<String> failureCallback) {
        this.failureCallback = failureCallback;
    }
}
