/*
 * Asks the server how many journal entries are unread. It passes the count, or on failure the HTTP
 * status, to the callbacks, which must be set before the response arrives.
 */
package norvivex.plugins.journal.entry.request;

import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * GET {host}:{port}/api/journal/v1/entries/unread: {"count": n}, the entries the user has not read.
 */
public class GetJournalEntryUnreadCountRequest extends Request {
    private static final Logger logger = LoggerFactory.getLogger(GetJournalEntryUnreadCountRequest.class.getName());

    private Consumer<Long> successCallback;
    private Consumer<Integer> failureCallback;

    public GetJournalEntryUnreadCountRequest(String host, int port, String token) {
        // Host "srv" and port 8080 give srv:8080/api/journal/v1/entries/unread.
        super(Method.GET, String.format(JournalEntriesResponse.PATH + "/unread", host, port), token);
    }

    public void setSuccessCallback(Consumer<Long> successCallback) {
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
                // A body without "count" makes get return null, so getAsLong throws and the catch
                // below takes over.
                successCallback.accept(JournalEntriesResponse.count(httpResponse));
                return;
            } catch (Exception e) {
                logger.error("Unread count not read: {}", e.toString());
            }
        }
        // The failure callback sees 200 when a 200 body could not be read, and the real status
        // otherwise.
        failureCallback.accept(httpStatusCode);
    }

    @Override
    protected void onError(String errorMessage) {
        // Transport errors reach neither callback; they are only logged.
        logger.error("Unread count request failed: {}", errorMessage);
    }
}
