/*
 * Loads the whole "phones" book in two requests: it asks the sync endpoint for changes since 0,
 * keeps the ids of entries whose change type is not "delete", and then runs a
 * GetPhoneBookContactsRequest for those ids. The server URI and token are stored so the follow-up
 * request reaches the same server with the same credentials. The caller's callbacks are passed on
 * unchanged, so the success consumer receives the final VCard list from the second request. When
 * no ids survive, success is reported at once with an empty list and no second request is made.
 */
package norvivex.plugins.phone_book.request;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.Callback;
import norvivex.dc.common.ExceptionUtils;
import norvivex.plugins.sip_bridge.model.VCard;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

public class GetPhoneBookRequest extends Request {

    private static final Logger logger = LoggerFactory.getLogger(GetPhoneBookRequest.class);

    private final String serverUri;
    private final String clienToken;

    private Consumer<List<VCard>> successCallback;
    private Callback failureCallback;

    public GetPhoneBookRequest(String serverUri, String clientToken) {
        // Passes limit=1000 with since=0, and this class asks for no further page after the first
        // response.
        super(Method.GET, String.format("%s/api/phonebook/v1/addressbook/sync?id=phones&since=0&limit=1000", serverUri), clientToken);
        this.serverUri = serverUri;
        this.clienToken = clientToken;
    }

    public void setSuccessCallback(Consumer<List<VCard>> successCallback) {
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
                List<Integer> ids = new ArrayList<>();
                // A missing "data" or "changes" leaves ids empty, which leads to success with an
                // empty list rather than failure.
                if (jsonObj.has("data")) {
                    JsonObject sonData = jsonObj.getAsJsonObject("data");
                    if (sonData.has("changes")) {
                        JsonArray jsonChanges = sonData.getAsJsonArray("changes");
                        for (int i = 0; i < jsonChanges.size(); i++) {
                            JsonObject change = jsonChanges.get(i).getAsJsonObject();
                            // A change needs both "id" and "type", and entries lacking either are
                            // skipped rather than failing; changes [{id:1,type:"add"},
                            // {id:2,type:"delete"}, {id:3}] give ids [1].
                            if (change.has("id")
                                    && change.has("type")
                                    && !"delete".equals(change.get("type").getAsString())) {
                                ids.add(change.get("id").getAsInt());
                            }
                        }
                    }
                }
                if (ids.isEmpty()) {
                    if (successCallback != null)
                        successCallback.accept(new ArrayList<>());
                } else {
                    // The callbacks are attached before execute so that the second request's
                    // outcome, success or failure, is what the caller finally sees.
                    GetPhoneBookContactsRequest contactsRequest = new GetPhoneBookContactsRequest(serverUri, clienToken, ids);
                    contactsRequest.setSuccessCallback(successCallback);
                    contactsRequest.setFailureCallback(failureCallback);
                    contactsRequest.execute();
                }
            } else {
                if (failureCallback != null)
                    failureCallback.call();
            }
        } catch (Exception e) {
            // Parse errors such as a non-object "data" or a non-numeric id land here and are
            // reported as failure after logging.
            logger.error(ExceptionUtils.buildStackTrace(e));
            if (failureCallback != null)
                failureCallback.call();
        }
    }

    @Override
    protected void onError(String err) {
        if (failureCallback != null)
            failureCallback.call();
    }
}
