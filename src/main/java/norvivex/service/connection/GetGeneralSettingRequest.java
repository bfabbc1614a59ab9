/*
 * Reads one named dispatcher setting using the session token; JsonResultRequest parses the answer.
 */
package norvivex.service.connection;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import norvivex.service.request.Method;

/**
 * Reads one general setting of the dispatcher: GET {host}:{port}/api/settings/general/{name}. The
 * answer carries success and value (a string) or message.
 */
public class GetGeneralSettingRequest extends JsonResultRequest {

    public GetGeneralSettingRequest(String hostWithProtocol, int port, String token, String name) {
        // URL-encodes the name so it stays in one path segment, e.g. "a/b" becomes "a%2Fb".
        super(Method.GET, String.format("%s:%d/api/settings/general/%s", hostWithProtocol, port,
                URLEncoder.encode(name, StandardCharsets.UTF_8)), token);
    }

    /**
     * Left empty because a GET carries no body.
     */
    @Override
    protected void onBeforeSend() {
    }
}
