package norvivex.plugins.connection;

import norvivex.dc.common.Callback;
import norvivex.service.connection.StatusRequest;
import norvivex.service.request.Method;

/**
 * Tells the dispatcher the console leaves: POST {host}:{port}/actions/disconnect with the session
 * token. The result callback gets the HTTP status.
 */
public class DisconnectRequest extends StatusRequest {

    public DisconnectRequest(String hostWithProtocol, int port, String token) {
        super(Method.POST, String.format("%s:%d/actions/disconnect", hostWithProtocol, port), token);
    }

    public void setErrorCallback(Callback errorCallback) {
        setFailureCallback(errorCallback);
    }
}
