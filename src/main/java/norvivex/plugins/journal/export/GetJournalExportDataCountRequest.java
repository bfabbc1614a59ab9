package norvivex.plugins.journal.export;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * GET {host}:{port}/api/journal/export/count?x=1{filter}: {"count": n}, the entries the export will write.
 */
public class GetJournalExportDataCountRequest extends Request {
    static final String PATH = "%s:%d/api/journal/export";
    private static final Logger logger = LoggerFactory.getLogger(GetJournalExportDataCountRequest.class.getName());

    private Consumer<Integer> successCallback;
    private Consumer<Integer> failureCallback;

    public GetJournalExportDataCountRequest(String host, int port, String token, String filter) {
        super(Method.GET, String.format(PATH + "/count?x=1%s", host, port, filter), token);
    }

    public void setSuccessCallback(Consumer<Integer> successCallback) {
        this.successCallback = successCallback;
    }

    public void setFailureCallback(Consumer<Integer> failureCallback) {
        this.failureCallback = failureCallback;
    }

    @Override
    protected void onBeforeSend() {
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
        if (httpStatusCode == 200) {
            try (Reader reader = new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8)) {
                successCallback.accept(JsonParser.parseReader(reader).getAsJsonObject().get("count").getAsInt());
                return;
            } catch (Exception e) {
                logger.error("Export count not read: {}", e.toString());
            }
        }
        failureCallback.accept(httpStatusCode);
    }

    @Override
    protected void onError(String errorMessage) {
        logger.error("Export count request failed: {}", errorMessage);
        failureCallback.accept(0);
    }
}
