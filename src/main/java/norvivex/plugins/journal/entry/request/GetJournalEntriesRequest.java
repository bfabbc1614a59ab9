/*
 * Fetches the newest page of journal entries. The constructor builds the URL from host, port and
 * the restriction, which supplies both the filters and the page size. onResponseReceived hands the
 * status and the parsed entries to the result callback. Non-200 answers give an empty list rather
 * than an error.
 */
package norvivex.plugins.journal.entry.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.RestrictionUtil;
import norvivex.plugins.journal.entry.JournalEntry;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * GET {host}:{port}/api/journal/v1/entries?page=1&per_page=N&sort_dir=desc&sort=id[&filters=...]:
 * {"entries":[...]}, newest first. The result callback gets the HTTP status and the entries.
 */
public class GetJournalEntriesRequest extends Request {
    private static final Logger logger = LoggerFactory.getLogger(GetJournalEntriesRequest.class.getName());

    /**
     * Must be set before the response arrives. A null callback throws inside onResponseReceived,
     * and that is only logged.
     */
    private BiConsumer<Integer, List<JournalEntry>> resultCallback;

    public GetJournalEntriesRequest(String host, int port, String token, Restriction<JournalEntry> restriction) throws UnsupportedEncodingException {
        super(Method.GET, buildUrl(host, port, restriction), token);
    }

    private static String buildUrl(String host, int port, Restriction<JournalEntry> restriction) throws UnsupportedEncodingException {
        String restrictionJson = RestrictionUtil.getJson(restriction);
        // An empty restriction serialises as "[]" and adds no filters parameter. Otherwise the
        // JSON is URL-encoded as UTF-8, e.g. a space becomes +.
        restrictionJson = "[]".equals(restrictionJson) ? "" : "&filters=" + URLEncoder.encode(restrictionJson, "UTF-8");
        // Always page 1 sorted by id descending, so per_page keeps only the entries with the
        // highest ids.
        return String.format(JournalEntriesResponse.PATH + "?page=1&per_page=%d&sort_dir=desc&sort=id%s",
            host, port, RestrictionUtil.getPerPageValue(restriction), restrictionJson);
    }

    public void setResultCallback(BiConsumer<Integer, List<JournalEntry>> resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    protected void onBeforeSend() {
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        try {
            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
            // A non-200 status skips body parsing, and the callback still receives the status.
            List<JournalEntry> entries = httpStatusCode == 200 ? JournalEntriesResponse.entries(httpResponse) : new ArrayList<>();
            resultCallback.accept(httpStatusCode, entries);
        } catch (Exception e) {
            // Parse errors and callback failures end here, so the callback may never be called.
            logger.error(ExceptionUtils.buildStackTrace(e));
        }
    }

    @Override
    protected void onError(String errorMessage) {
        logger.error("Journal entries request failed: {}", errorMessage);
    }
}
