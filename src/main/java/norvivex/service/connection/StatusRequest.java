/*
 * Wraps a request whose only outcome of interest is the HTTP status. Any answer, success or error
 * code, goes to the result callback, and a request that could not complete goes to the failure
 * callback. Both callbacks are optional and run on the thread that sent the request.
 */
package norvivex.service.connection;

import java.util.function.Consumer;

import org.apache.http.HttpResponse;

import norvivex.dc.common.Callback;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * A session request whose answer only matters by its HTTP status: the result callback gets the
 * status, the failure callback runs when the request could not be made.
 */
public abstract class StatusRequest extends Request {
    private Callback failureCallback;
    private Consumer<Integer> resultCallback;

    protected StatusRequest(Method method, String url, String token) {
        super(method, url, token);
    }

    public void setFailureCallback(Callback failureCallback) {
        this.failureCallback = failureCallback;
    }

    public void setResultCallback(Consumer<Integer> resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    protected void onBeforeSend() {
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        if (resultCallback != null) {
            // Every status reaches here, including 4xx and 5xx; the caller decides what counts as
            // success.
            resultCallback.accept(httpResponse.getStatusLine().getStatusCode());
        }
    }

    @Override
    protected void onError(String errorMessage) {
        if (failureCallback != null) {
            failureCallback.call();
        }
    }
}
