/*
 * Fetches the recorder's logger state over HTTP and turns it into a ServerRecordingState for a
 * caller-supplied callback. The GET URL is fixed at construction, and onBeforeSend adds the JSON,
 * port and optional recorder-key headers before sending. A 200 response is parsed for its numeric
 * recording_state and mapped to the enum. Other statuses, exceptions and transport errors all go
 * to the failure callback, with a null code when there is no HTTP status. The success callback
 * must be set before a 200 response is handled.
 */
package norvivex.plugins.remote_recording;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.core.NorvivexDC;
import norvivex.plugins.server_record.record.RecorderConnectionUtil;
import norvivex.service.ConnectionSettings;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

public class GetServerRecordStateRequest extends Request
{
    private static final Logger logger = LoggerFactory.getLogger(GetServerRecordStateRequest.class.getName());

    /**
     * Receives the mapped state on a 200 response.
     */
    private Consumer<ServerRecordingState> successCallback;
    /**
     * Receives the HTTP status code, or null when no status exists, plus a message.
     */
    private BiConsumer<Integer, String> failureCallback;

    public GetServerRecordStateRequest() {
        // The URL is computed once here, so later changes to the recorder URL do not affect an
        // already built request.
        super(Method.GET, String.format("%s/logger_state.json", RecorderConnectionUtil.getUrl()));
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse)
    {
        try {
            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();

            if (httpStatusCode == HttpStatus.SC_OK) {
                int loggerState = extractLoggerState(httpResponse);
                logger.debug(String.format("Recorder status is %d.", loggerState));
                // Example: 2 maps to HISTORY_AND_MEDIA and 1 to HISTORY_ONLY; any other value,
                // including the default 0, maps to NOT_RECORDING.
                successCallback.accept(
                        loggerState == 2 ? ServerRecordingState.HISTORY_AND_MEDIA :
                                loggerState == 1 ? ServerRecordingState.HISTORY_ONLY :
                                        ServerRecordingState.NOT_RECORDING
                );
            } else {
                // A non-200 status reports its code and reason phrase. Without a failure callback
                // the outcome is dropped.
                if (failureCallback != null) {
                    failureCallback.accept(httpStatusCode, httpResponse.getStatusLine().getReasonPhrase());
                }
            }
        } catch (Exception exception) {
            // Any exception, such as malformed JSON or a body without "logger_state", is logged
            // and reported with a null status code.
            logger.error(ExceptionUtils.buildStackTrace(exception));
            if (failureCallback != null) {
                failureCallback.accept(null, exception.getMessage());
            }
        }
    }

    /**
     * Reads the whole body as UTF-8 and joins lines without separators, which leaves valid JSON
     * intact. It expects {"logger_state": {"recording_state": n}}; a missing outer object throws,
     * and a missing inner key yields 0.
     */
    private static int extractLoggerState(HttpResponse httpResponse) throws IOException
    {
        BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8));
        StringBuilder responseStrBuilder = new StringBuilder();

        String inputStr;
        while ((inputStr = streamReader.readLine()) != null) {
            responseStrBuilder.append(inputStr);

        }
        JSONObject response = new JSONObject(responseStrBuilder.toString());
        JSONObject loggerStateObject = response.getJSONObject("logger_state");
        int loggerState = 0;
        if (loggerStateObject.has("recording_state")) {
            loggerState = loggerStateObject.getInt("recording_state");
        }
        return loggerState;
    }

    @Override
    protected void onBeforeSend()
    {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        // The port header takes the ConnectionSettings application setting at index 0.
        String port = NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class).getApplicationSetting(0);
        headers.put("Norvivex-Logger-Connection-Port", port);

        String accessKey = RecorderConnectionUtil.getAccessKey();
        // isBlank is true for null, empty and whitespace-only keys, so the key header is sent only
        // when a real value exists.
        if (!StringUtils.isBlank(accessKey)) {
            headers.put("Norvivex-Recorder-Key", accessKey);
        }
        addHeaders(headers);
    }

    @Override
    protected void onError(String errorMessage)
    {
        if (failureCallback != null) {
            // Transport errors reach the caller without a status.
            failureCallback.accept(null, errorMessage);
        }
    }

    public void setSuccessCallback(Consumer<ServerRecordingState> successCallback)
    {
        this.successCallback = successCallback;
    }

    public void setFailureCallback(BiConsumer<Integer, String> failureCallback)
    {
        this.failureCallback = failureCallback;
    }

    @Override
    public boolean authTokenIsNeed() {
        return false;
    }

    public enum ServerRecordingState {
        NOT_RECORDING,
        HISTORY_ONLY,
        HISTORY_AND_MEDIA
    }
}
