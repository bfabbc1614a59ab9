/*
 * Reads the connector's trunks from the server and keeps the latest list in an observable list for
 * the UI. The id lookup and the local-trunk test both work on that kept list. A read started
 * before the session has a usable token is put off until the connection service reports
 * onConnected, and is then retried in full.
 */
package norvivex.plugins.dguc.cross_server.service_trunk;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import norvivex.dc.common.ConnectionUtil;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;

/**
 * The connector's trunks, as last read from the server.
 */
public class CSTrunkService {

    private final ObservableList<CSTrunkDto> trunks = FXCollections.observableArrayList();

    public ObservableList<CSTrunkDto> getTrunks() {
        return trunks;
    }

    /**
     * Reads the trunks; the kept list changes on the FX thread, the callbacks run on the request's
     * thread. Asked for while the server session is still being authorised (the plugins hear of the
     * connection first), the request waits for the session.
     */
    public void csTrunkGetAll(BiConsumer<Integer, List<CSTrunkDto>> successCallback, Consumer<String> failureCallback) {
        ConnectionService service = ConnectionPlugin.getConnectionService();
        String token = service.getToken();
        // A null token or either flag value means the token is not usable yet. In that case
        // nothing is sent and no callback runs now.
        if (token == null || ConnectionService.TOKEN_FLAG_REQUESTED.equals(token) || ConnectionService.TOKEN_FLAG_ERROR.equals(token)) {
            service.addListener(new ConnectionServiceListener() {
                @Override
                public void onConnected() {
                    // The listener removes itself before retrying, so each onConnected causes at
                    // most one retry. If the token is still unusable, the retry registers a new
                    // listener.
                    service.removeListener(this);
                    csTrunkGetAll(successCallback, failureCallback);
                }
            });
            return;
        }
        GetListCSTrunkRequest request = new GetListCSTrunkRequest(
                String.format("%s:%d", ConnectionUtil.getHostWithProtocol(), ConnectionUtil.getPort()), token);
        request.setSuccessCallback((code, list) -> {
            // The list is replaced later on the FX thread, so getTrunks may still hold the old
            // list when the success callback runs.
            Platform.runLater(() -> trunks.setAll(list));
            successCallback.accept(code, list);
        });
        request.setFailureCallback(failureCallback);
        request.execute();
    }

    /** A trunk of this console's own server; null is not. */
    public boolean localTrunkFilter(CSTrunkDto trunk) {
        return trunk != null && trunk.isLocal();
    }

    public CSTrunkDto getExistedById(Integer id) {
        // A null id matches no trunk, and an id that is not in the kept list gives null.
        return trunks.stream().filter(trunk -> trunk.getId() != null && trunk.getId().equals(id)).findFirst().orElse(null);
    }
}
