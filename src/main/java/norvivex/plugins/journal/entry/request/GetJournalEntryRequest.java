/*
 * Fetches one journal entry by id and passes either the parsed entry or the HTTP status to the
 * matching callback. Both callbacks must be set before the response arrives.
 */
package norvivex.plugins.journal.entry.request;

import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.plugins.journal.entry.JournalEntry;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * GET {host}:{port}/api/journal/v1/entries/{id}: the entry.
 */
public class GetJournalEntryRequest extends Request {
    private static final Logger logger = LoggerFactory.getLogger(GetJournalEntryRequest.class.getName());

    private Consumer<JournalEntry> successCallback;
    private Consumer<Integer> failureCallback;

    public GetJournalEntryRequest(String host, int port, String token, int id) {
        // PATH takes host and port, then /%d takes the id: host "srv", port 8080 and id 42 give
        // srv:8080/api/journal/v1/entries/42.
        super(Method.GET, String.format(JournalEntriesResponse.PATH + "/%d", host, port, id), token);
    }

    public void setSuccessCallback(Consumer<JournalEntry> successCallback) {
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
                successCallback.accept(JournalEntriesResponse.entry(httpResponse));
                // The return skips the failure callback; a parse error falls through to it
                // instead.
                return;
            } catch (Exception e) {
                logger.error("Journal entry not read: {}", e.toString());
            }
        }
        // Reached for any non-200 status, and for a 200 whose body could not be parsed, which then
        // still reports 200.
        failureCallback.accept(httpStatusCode);
    }

    @Override
    protected void onError(String errorMessage) {
        // Transport errors reach neither callback; they are only logged.
        logger.error("Journal entry request failed: {}", errorMessage);
    }
}
