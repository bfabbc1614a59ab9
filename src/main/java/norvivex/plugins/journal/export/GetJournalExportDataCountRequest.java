/*
 * Asks the server how many entries the export of a filter would hold, and hands the number to one
 * of two callbacks. The base Request runs onBeforeSend, then onResponseReceived when an answer
 * arrives or onError when none does. Both callbacks are invoked without a null check, so they must
 * be set before the request runs.
 */
package norvivex.plugins.journal.export;

import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.plugins.journal.entry.request.JournalEntriesResponse;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * GET {host}:{port}/api/journal/v1/entries/export/count?x=1[&filters=...]: {"count": n}, the entries
 * an export of the filter writes. A failed request gives its HTTP status, 0 when none came.
 */
public class GetJournalExportDataCountRequest extends Request {
    private static final Logger logger = LoggerFactory.getLogger(GetJournalExportDataCountRequest.class.getName());

    private Consumer<Integer> successCallback;
    private Consumer<Integer> failureCallback;

    public GetJournalExportDataCountRequest(String host, int port, String token, String filter) {
        // PATH must begin with the host and port placeholders, in that order. The filter is
        // appended as given after "x=1", so it is either empty or a whole "&filters=..." part.
        super(Method.GET, String.format(JournalEntriesResponse.PATH + "/export/count?x=1%s", host, port, filter), token);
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
            try {
                // The cast narrows the parsed count to int before the callback sees it.
                successCallback.accept((int) JournalEntriesResponse.count(httpResponse));
                // Returning here keeps a count that was read from also reaching the failure
                // callback.
                return;
            } catch (Exception e) {
                logger.error("Export count not read: {}", e.toString());
            }
        }
        // Reached for any non-200 status, and for a 200 whose body could not be read; in that
        // second case the failure callback gets 200.
        failureCallback.accept(httpStatusCode);
    }

    @Override
    protected void onError(String errorMessage) {
        logger.error("Export count request failed: {}", errorMessage);
        failureCallback.accept(0);
    }
}
