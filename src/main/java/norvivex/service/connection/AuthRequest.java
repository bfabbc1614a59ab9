/*
 * Builds the token request for the dispatcher. The constructor fixes the URL and the optional
 * refresh token, and the setters fill in the credentials. onBeforeSend then turns all of these
 * into the JSON body, so the setters only take effect if they run before that call.
 */
package norvivex.service.connection;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

import norvivex.service.request.Method;

/**
 * Asks the dispatcher for a session token: POST {host}:{port}/api/auth/token with the user id,
 * password and server id (and the refresh token, when renewing). The answer carries success,
 * token, refresh_token, expires_at (ms) or message.
 */
public class AuthRequest extends JsonResultRequest {
    private static final Gson gson = new Gson();

    /**
     * Fixed per instance; null makes this a fresh login rather than a renewal.
     */
    private final String refreshToken;
    private int userId;
    private String password;
    private int serverId;

    public AuthRequest(String hostWithProtocol, int port, String refreshToken) {
        // Passes a null token, since this request is the one that obtains a token.
        super(Method.POST, String.format("%s:%d/api/auth/token", hostWithProtocol, port), null);
        this.refreshToken = refreshToken;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    @Override
    protected void onBeforeSend() {
        // LinkedHashMap keeps the fields in insertion order in the JSON, and ids that were never
        // set are sent as 0.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("user_id", userId);
        body.put("password", password);
        body.put("server_id", serverId);
        // The refresh_token field is only added when renewing, so a fresh login sends three
        // fields.
        if (refreshToken != null) {
            body.put("refresh_token", refreshToken);
        }
        setData(gson.toJson(body));
    }
}
