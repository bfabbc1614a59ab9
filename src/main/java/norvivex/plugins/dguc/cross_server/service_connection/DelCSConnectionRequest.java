/*
 * Sends a DELETE for one connection id to the connector's connections endpoint and reports the
 * outcome through two callbacks. Both callbacks must be set before the request is sent, because
 * they are called without a null check.
 */
package norvivex.plugins.dguc.cross_server.service_connection;

import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * DELETE of one connection of the connector.
 */
public class DelCSConnectionRequest extends Request {

    private final Integer id;
    private Runnable successCallback;
    private Consumer<String> failureCallback;

    public DelCSConnectionRequest(String url, String token, Integer id) {
        super(Method.DELETE, String.format("%s/api/connector/connections/%s", url, id), token);
        this.id = id;
    }

    @Override
    protected void onBeforeSend() {
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        int code = httpResponse.getStatusLine().getStatusCode();
        // Both 200 and 204 count as deleted. Any other status goes to the failure callback, with
        // the status and the id in the text.
        if (code == HttpStatus.SC_OK || code == HttpStatus.SC_NO_CONTENT) {
            successCallback.run();
        } else {
            failureCallback.accept("Error to delete (" + code + "), the communication " + id);
        }
    }

    @Override
    protected void onError(String errorMessage) {
        // Transport errors skip the status check and pass on the request's own message.
        failureCallback.accept(errorMessage);
    }

    public void setSuccessCallback(Runnable successCallback) {
        this.successCallback = successCallback;
    }

    public void setFailureCallback(Consumer<String> failureCallback) {
        this.failureCallback = failureCallback;
    }
}
