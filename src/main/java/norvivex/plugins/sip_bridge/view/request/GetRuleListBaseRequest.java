/*
 * Loads the address book changes since a given sync point and resolves them into a map of VCards
 * keyed by contact id. It first calls the sync endpoint and keeps the ids of changes whose type is
 * not "delete". It then hands them to a GetRuleListAddressbookRequest that reuses the stored
 * server URI, token and the caller's callbacks, so the final map arrives from that second request.
 * If the sync response lacks data or changes, or has no non-delete entry, success is reported
 * directly with status 200 and an empty map, while other statuses, transport errors and exceptions
 * report failure.
 */
package norvivex.plugins.sip_bridge.view.request;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.Callback;
import norvivex.dc.common.ExceptionUtils;
import norvivex.plugins.sip_bridge.model.VCard;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

public class GetRuleListBaseRequest extends Request {

    private static final Logger logger = LoggerFactory.getLogger(GetRuleListBaseRequest.class.getName());

    private final String serverUri;
    private final String clientToken;

    private BiConsumer<Integer, Map<Integer, VCard>> successCallback;
    private Callback failureCallback;

    /**
     * sync is the point to read changes from and goes straight into the since parameter.
     */
    public GetRuleListBaseRequest(String serverUri, String clientToken, long sync) {
        super(Method.GET, buildUrl(serverUri, sync), clientToken);
        this.serverUri = serverUri;
        this.clientToken = clientToken;
    }

    private static String buildUrl(String serverUri, long sync) {
        String url = String.format("%s/api/phonebook/v1/addressbook/sync?since=%s&limit=1000", serverUri, sync);
        return url;
    }

    public void setSuccessCallback(BiConsumer<Integer, Map<Integer, VCard>> successCallback) {
        this.successCallback = successCallback;
    }

    public void setFailureCallback(Callback failureCallback) {

        this.failureCallback = failureCallback;
    }

    @Override
    protected void onBeforeSend() {
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        try {
            int httpCode = httpResponse.getStatusLine().getStatusCode();
            if (httpCode == 200) {
                Reader reader = new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8);
                JsonObject jsonObj = new JsonParser().parse(reader).getAsJsonObject();
                // Each nested check that fails falls to a branch reporting success with an empty
                // map, not failure.
                if (jsonObj.has("data")) {
                    JsonObject jsonData = jsonObj.getAsJsonObject("data");
                    if (jsonData.has("changes")) {
                        JsonArray jsonChanges = jsonData.getAsJsonArray("changes");
                        List<Integer> ids = new ArrayList<>();
                        for (int i = 0; i < jsonChanges.size(); i++) {
                            JsonObject change = jsonChanges.get(i).getAsJsonObject();
                            // Changes lacking "id" or "type" are skipped; [{id:5,type:"update"},
                            // {id:6,type:"delete"}] keeps only 5.
                            if (change.has("id")
                                    && change.has("type")
                                    && !"delete".equals(change.get("type").getAsString())) {
                                ids.add(change.get("id").getAsInt());
                            }
                        }
                        if (!ids.isEmpty()) {
                            // The same ids list builds the follow-up URL and is also stored on
                            // that request through setIds.
                            GetRuleListAddressbookRequest getRuleListAddressbookRequest = new GetRuleListAddressbookRequest(serverUri, clientToken, ids);
                            getRuleListAddressbookRequest.setSuccessCallback(successCallback);
                            getRuleListAddressbookRequest.setFailureCallback(failureCallback);
                            getRuleListAddressbookRequest.setIds(ids);
                            getRuleListAddressbookRequest.execute();
                        } else {
                            // Each of the three empty branches gives the consumer status 200 and a
                            // fresh empty map, the same shape the follow-up request delivers for a
                            // 200 with no data.
                            successCallback.accept(200, new HashMap<>());
                        }
                    } else {
                        successCallback.accept(200, new HashMap<>());
                    }
                } else {
                    successCallback.accept(200, new HashMap<>());
                }
            } else {
                // Any status other than 200 from the sync step ends here, before any contact
                // lookup is made.
                failureCallback.call();
            }
        } catch (Exception ex) {
            // Exceptions from parsing, or from the follow-up request's setup and execute call, are
            // logged and reported as failure.
            logger.error(ExceptionUtils.buildStackTrace(ex));
            if (failureCallback != null)
                failureCallback.call();
        }
    }

    @Override
    protected void onError(String msg) {
        // The error message is not passed on, so the caller learns only that the request failed.
        if (failureCallback != null)
            failureCallback.call();
    }

}
