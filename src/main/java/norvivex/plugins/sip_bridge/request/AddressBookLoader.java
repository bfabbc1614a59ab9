package norvivex.plugins.sip_bridge.request;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import norvivex.dc.common.Callback;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.sip_bridge.model.VCard;
import norvivex.plugins.sip_bridge.view.request.GetRuleListBaseRequest;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;

/**
 * Loads the vCards of the server address book: the change log since the given sync point
 * (null = from the start), then the listed contacts, handed over as one list. Asked for while the
 * server session is still being authorised (the plugins hear of the connection first), the load
 * waits for the session and then uses its token; so does a load refused under a token the session
 * no longer has (after a reconnect).
 */
public class AddressBookLoader {

    private final String url;
    private final String token;
    private final long since;
    private Callback failureCallback;
    private Consumer<List<VCard>> successCallback;

    public AddressBookLoader(String url, String token, Long since) {
        this.url = url;
        this.token = token;
        this.since = since == null ? 0L : since;
    }

    public void setFailureCallback(Callback failureCallback) {
        this.failureCallback = failureCallback;
    }

    public void setSuccessCallback(Consumer<List<VCard>> successCallback) {
        this.successCallback = successCallback;
    }

    public void execute() {
        execute(token);
    }

    private void execute(String sessionToken) {
        if (isUsable(sessionToken)) {
            load(sessionToken);
            return;
        }
        ConnectionService service = ConnectionPlugin.getConnectionService();
        service.addListener(new ConnectionServiceListener() {
            @Override
            public void onConnected() {
                service.removeListener(this);
                execute(service.getToken());
            }
        });
    }

    private static boolean isUsable(String token) {
        return token != null && !ConnectionService.TOKEN_FLAG_REQUESTED.equals(token)
                && !ConnectionService.TOKEN_FLAG_ERROR.equals(token);
    }

    private void load(String sessionToken) {
        GetRuleListBaseRequest request = new GetRuleListBaseRequest(url, sessionToken, since);
        // Refused under a token that is no longer the session's (one of an earlier session): loaded
        // again with the session's token, once the session is up.
        request.setFailureCallback(() -> {
            String current = ConnectionPlugin.getConnectionService().getToken();
            if (sessionToken.equals(current)) {
                failureCallback.call();
            } else {
                execute(current);
            }
        });
        request.setSuccessCallback((code, cards) -> successCallback.accept(new ArrayList<>(cards.values())));
        request.execute();
    }
}
