package norvivex.plugins.journal.export;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.plugins.journal.entry.JournalEntry;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * GET {host}:{port}/api/journal/export?page=P&amp;per_page=100{filter}: {"entries":[...]}, oldest first.
 */
public class GetJournalExportDataRequest extends Request {
    private static final Logger logger = LoggerFactory.getLogger(GetJournalExportDataRequest.class.getName());

    private Consumer<List<JournalEntry>> successCallback;
    private Consumer<Integer> failureCallback;

    public GetJournalExportDataRequest(String host, int port, String token, String filter, int page) {
        super(Method.GET, String.format(GetJournalExportDataCountRequest.PATH + "?page=%d&per_page=100%s", host, port, page, filter), token);
    }

    public void setSuccessCallback(Consumer<List<JournalEntry>> successCallback) {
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
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Type dataType = new TypeToken<List<JournalEntry>>() {}.getType();
                List<JournalEntry> entries = json.has("entries") ? new Gson().fromJson(json.get("entries"), dataType) : new ArrayList<>();
                successCallback.accept(entries);
                return;
            } catch (Exception e) {
                logger.error("Export page not read: {}", e.toString());
            }
        }
        failureCallback.accept(httpStatusCode);
    }

    @Override
    protected void onError(String errorMessage) {
        logger.error("Export page request failed: {}", errorMessage);
        failureCallback.accept(0);
    }
}
