/*
 * Fetches one page of the export for a filter and hands the parsed entries, or a status, to one of
 * two callbacks. Paging is by page number with a fixed page size, so at 100 entries per page N
 * entries span ceil(N / 100) of these requests. Both callbacks are called without a null check, so
 * they must be set before the request runs.
 */
package norvivex.plugins.journal.export;

import java.util.List;
import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.plugins.journal.entry.JournalEntry;
import norvivex.plugins.journal.entry.request.JournalEntriesResponse;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * GET {host}:{port}/api/journal/v1/entries/export?page=P&per_page=100[&filters=...]:
 * {"entries":[...]}, one page of the export, oldest first. A failed request gives its HTTP status,
 * 0 when none came.
 */
public class GetJournalExportDataRequest extends Request {
    private static final Logger logger = LoggerFactory.getLogger(GetJournalExportDataRequest.class.getName());
    /**
     * Sent as per_page on every page: 250 entries take three pages, the last holding 50.
     */
    static final int PAGE_SIZE = 100;

    private Consumer<List<JournalEntry>> successCallback;
    private Consumer<Integer> failureCallback;

    public GetJournalExportDataRequest(String host, int port, String token, String filter, int page) {
        // The arguments fill PATH's host and port placeholders first, then the page and the page
        // size. The filter is appended as given, so it is empty or a whole "&filters=..." part.
        super(Method.GET, String.format(JournalEntriesResponse.PATH + "/export?page=%d&per_page=%d%s",
                host, port, page, PAGE_SIZE, filter), token);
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
            try {
                successCallback.accept(JournalEntriesResponse.entries(httpResponse));
                // Returning here keeps a parsed page from also reaching the failure callback.
                return;
            } catch (Exception e) {
                logger.error("Export page not read: {}", e.toString());
            }
        }
        // Reached for a non-200 status, and for a 200 whose entries could not be read, which then
        // arrives as 200.
        failureCallback.accept(httpStatusCode);
    }

    @Override
    protected void onError(String errorMessage) {
        logger.error("Export page request failed: {}", errorMessage);
        failureCallback.accept(0);
    }
}
