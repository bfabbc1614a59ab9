/*
 * Fetches the recorder's latest records for one user and hands them to a success callback, each
 * wrapped as a ServerRecordFacade, or hands an error text to a failure callback. Set both
 * callbacks before sending, because every response path calls one of them. onBeforeSend adds the
 * recorder key, then onResponseReceived or onError decides which callback fires.
 */
package norvivex.plugins.server_record.record.request;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;

import norvivex.plugins.server_record.record.IServerRecord;
import norvivex.plugins.server_record.record.RecorderConnectionUtil;
import norvivex.plugins.server_record.record.ServerRecord;
import norvivex.plugins.server_record.record.ServerRecordFacade;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * GET {recorder}/records.json?server_id=S&user_id=U&limit=N&tflex=0|1: {"records":[...]}, the newest
 * records of the calls of the user, each as the first item of its call line. Sent with the
 * recorder key, without the server's token.
 */
public class GetServerRecordsRequest extends Request {
    /**
     * Gson instances are thread-safe, so all requests share one.
     */
    private static final Gson gson = new Gson();
    /**
     * TypeToken keeps the generic element type, which a plain List.class would lose.
     */
    private static final Type LIST_TYPE = new TypeToken<List<ServerRecord>>() {}.getType();

    private Consumer<List<IServerRecord>> successCallback;
    private Consumer<String> failureCallback;

    public GetServerRecordsRequest(String url, int serverId, int userId, int maxRecordCount, boolean tflex) {
        // For url U, server 3, user 7, limit 50 and tflex true, the request goes to
        // U/records.json?server_id=3&user_id=7&limit=50&tflex=1.
        super(Method.GET, String.format("%s/records.json?server_id=%d&user_id=%d&limit=%d&tflex=%d",
                url, serverId, userId, maxRecordCount, tflex ? 1 : 0));
    }

    public void setSuccessCallback(Consumer<List<IServerRecord>> successCallback) {
        this.successCallback = successCallback;
    }

    public void setFailureCallback(Consumer<String> failureCallback) {
        this.failureCallback = failureCallback;
    }

    @Override
    protected void onBeforeSend() {
        String accessKey = RecorderConnectionUtil.getAccessKey();
        // A null or blank key sends the request without the header.
        if (StringUtils.isNotBlank(accessKey)) {
            addHeaders(java.util.Map.of("Norvivex-Recorder-Key", accessKey));
        }
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        int status = httpResponse.getStatusLine().getStatusCode();
        // Only 200 counts as success; a 404 reaches failureCallback as "404 Not Found", and the
        // body is not read.
        if (status != 200) {
            failureCallback.accept(status + " " + httpResponse.getStatusLine().getReasonPhrase());
            return;
        }
        try (Reader reader = new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8)) {
            // Any exception while reading or mapping the body goes to failureCallback with its
            // message; otherwise the records keep the order they have in the body.
            List<ServerRecord> records = gson.fromJson(JsonParser.parseReader(reader).getAsJsonObject().get("records"), LIST_TYPE);
            List<IServerRecord> facades = new ArrayList<>();
            records.forEach(record -> facades.add(new ServerRecordFacade(record)));
            successCallback.accept(facades);
        } catch (Exception e) {
            failureCallback.accept(e.getMessage());
        }
    }

    @Override
    protected void onError(String errorMessage) {
        failureCallback.accept(errorMessage);
    }
}
