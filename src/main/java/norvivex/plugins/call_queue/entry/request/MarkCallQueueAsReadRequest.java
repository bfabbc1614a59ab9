/*
 * Tells the server that one request was read, by a PUT with no body on the entry's read path. HTTP
 * 200 runs the success callback, and any other status hands the code to the failure callback. Both
 * callbacks must be set before the response arrives; a transport error is only logged.
 */
package norvivex.plugins.call_queue.entry.request;

import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * PUT {host}:{port}/api/calls/request_queue/{id}/read: the user has read the call request.
 */
public class MarkCallQueueAsReadRequest extends Request {
    private static final Logger logger = LoggerFactory.getLogger(MarkCallQueueAsReadRequest.class.getName());

    private Runnable successCallback;
    private Consumer<Integer> failureCallback;

    public MarkCallQueueAsReadRequest(String host, int port, String token, long id) {
        // Takes the id rather than an entry; id 12 at host "h", port 80 gives
        // "h:80/api/calls/request_queue/12/read".
        super(Method.PUT, String.format(CallQueueEntryRequest.PATH + "/%d/read", host, port, id), token);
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
        // Only exactly 200 counts as success, so a 204 goes to the failure callback.
        if (httpStatusCode == 200) {
            successCallback.run();
        } else {
            failureCallback.accept(httpStatusCode);
        }
    }

    @Override
    protected void onError(String errorMessage) {
        logger.error("Mark read request failed: {}", errorMessage);
    }
}
