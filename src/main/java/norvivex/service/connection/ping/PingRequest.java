package norvivex.service.connection.ping;

import norvivex.service.connection.StatusRequest;
import norvivex.service.request.Method;

/**
 * The REST ping: GET {host}:{port}/actions/ping with the session token; 2xx means the server
 * session is alive.
 */
public class PingRequest extends StatusRequest {

    public PingRequest(String hostWithProtocol, int port, String token) {
        super(Method.GET, String.format("%s:%d/actions/ping", hostWithProtocol, port), token);
    }
}
