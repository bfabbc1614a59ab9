package norvivex.plugins.journal.entry.request;

import com.google.gson.Gson;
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

import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.RestrictionUtil;
import norvivex.plugins.journal.entry.JournalEntry;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * GET {host}:{port}/api/journal/entries?page=P&amp;per_page=N&amp;sort_dir=desc&amp;sort=id[&amp;filters=...]:
 * {"entries":[...]}, newest first. The result callback gets the HTTP status and the entries.
 */
public class GetJournalEntriesRequest extends Request {
    static final String PATH = "%s:%d/api/journal/entries";
    private static final Logger logger = LoggerFactory.getLogger(GetJournalEntriesRequest.class.getName());
    private static final Gson gson = new Gson();

    private BiConsumer<Integer, List<JournalEntry>> resultCallback;

    public GetJournalEntriesRequest(String host, int port, String token, Restriction<JournalEntry> restriction) throws UnsupportedEncodingException {
        super(Method.GET, buildUrl(host, port, restriction), token);
    }

    private static String buildUrl(String host, int port, Restriction<JournalEntry> restriction) throws UnsupportedEncodingException {
        String filters = RestrictionUtil.getJson(restriction);
        filters = "[]".equals(filters) ? "" : "&filters=" + URLEncoder.encode(filters, "UTF-8");
        return String.format(PATH + "?page=1&per_page=%d&sort_dir=desc&sort=id%s", host, port,
            RestrictionUtil.getPerPageValue(restriction), filters);
    }

    /** The entries of a 200 answer's "entries" array. */
    static List<JournalEntry> readEntries(HttpResponse httpResponse) throws Exception {
        try (Reader reader = new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            Type dataType = new TypeToken<List<JournalEntry>>() {}.getType();
            return json.has("entries") ? gson.fromJson(json.get("entries"), dataType) : new ArrayList<>();
        }
    }

    public void setResultCallback(BiConsumer<Integer, List<JournalEntry>> resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    protected void onBeforeSend() {
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
        try {
            resultCallback.accept(httpStatusCode, httpStatusCode == 200 ? readEntries(httpResponse) : new ArrayList<>());
        } catch (Exception e) {
            logger.error("Journal entries not read: {}", e.toString());
        }
    }

    @Override
    protected void onError(String errorMessage) {
        logger.error("Journal entries request failed: {}", errorMessage);
    }
}
