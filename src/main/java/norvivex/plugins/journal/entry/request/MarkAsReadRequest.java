/*
 * Tells the server, by a PUT, that the user has read either all journal entries or the one with
 * the given id. It reports success or the HTTP status to the callbacks, which must be set before
 * the response arrives.
 */
package norvivex.plugins.journal.entry.request;

import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * PUT {host}:{port}/api/journal/v1/entries/read (all entries) or .../entries/{id}/read (one): the
 * user has read them.
 */
public class MarkAsReadRequest extends Request {
    private static final Logger logger = LoggerFactory.getLogger(MarkAsReadRequest.class.getName());

    private Runnable successCallback;
    private Consumer<Integer> failureCallback;

    public MarkAsReadRequest(String host, int port, String token) {
        // Host "srv" and port 8080 give srv:8080/api/journal/v1/entries/read.
        super(Method.PUT, String.format(JournalEntriesResponse.PATH + "/read", host, port), token);
    }

    public MarkAsReadRequest(String host, int port, String token, int id) {
        // With id 42 the path ends in /entries/42/read.
        super(Method.PUT, String.format(JournalEntriesResponse.PATH + "/%d/read", host, port, id), token);
    }

    public void setSuccessCallback(Runnable successCallback) {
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
        // Only 200 counts as success; any other status, even another 2xx such as 204, goes to the
        // failure callback.
        if (httpStatusCode == 200) {
            successCallback.run();
        } else {
            failureCallback.accept(httpStatusCode);
        }
    }

    @Override
    protected void onError(String errorMessage) {
        // Transport errors call neither callback.
        logger.error("Mark read request failed: {}", errorMessage);
    }
}
