/*
 * Revokes the current session token with a DELETE; StatusRequest handles the answer.
 */
package norvivex.service.connection;

import norvivex.service.request.Method;

/**
 * Ends the session token: DELETE {host}:{port}/api/auth/token with the token as Bearer.
 */
public class RemoveAuthTokenRequest extends StatusRequest {

    public RemoveAuthTokenRequest(String hostWithProtocol, int port, String token) {
        super(Method.DELETE, String.format("%s:%d/api/auth/token", hostWithProtocol, port), token);
    }
}
