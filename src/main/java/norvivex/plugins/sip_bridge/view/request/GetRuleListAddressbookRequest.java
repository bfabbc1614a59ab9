/*
 * Fetches vCards for a list of contact ids and delivers them keyed by contact id, together with
 * the HTTP status, to a BiConsumer. Unlike the phone book contacts request, the URL carries no
 * book_id filter. A 200 response whose body is a JSON object yields a map, possibly empty; other
 * statuses, transport errors and parse exceptions go to the failure callback.
 * GetRuleListBaseRequest creates it after its sync step and passes its own callbacks through.
 */
package norvivex.plugins.sip_bridge.view.request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.Callback;
import norvivex.dc.common.ExceptionUtils;
import norvivex.plugins.sip_bridge.model.VCard;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

public class GetRuleListAddressbookRequest extends Request {

    private static final Logger logger = LoggerFactory.getLogger(GetRuleListAddressbookRequest.class.getName());

    private BiConsumer<Integer, Map<Integer, VCard>> successCallback;
    private Callback failureCallback;
    private List<Integer> ids;

    public GetRuleListAddressbookRequest(String serverUri, String clientToken, List<Integer> ids) {
        super(Method.GET, buildUrl(serverUri, ids), clientToken);
    }

    private static String buildUrl(String serverUri, List<Integer> ids) {
        String url = String.format("%s/api/phonebook/v1/contacts?id=%s", serverUri, ids.stream().map(Object::toString).collect(Collectors.joining("&id=")));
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
            // The map stays null unless the status is 200, and that null is what routes to the
            // failure branch below; a 200 without data still yields an empty, non-null map and
            // thus success.
            Map<Integer, VCard> responseBody = null;
            if (httpCode == 200) {
                Reader reader = new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8);
                JsonObject jsonObj = new JsonParser().parse(reader).getAsJsonObject();
                responseBody = new HashMap<>();
                // A missing or JSON-null "data" is read as no contacts.
                if (jsonObj.get("data") != null && !JsonNull.INSTANCE.equals(jsonObj.get("data"))) {
                    JsonArray jsonArr = jsonObj.getAsJsonArray("data");
                    for (int i = 0; i < jsonArr.size(); i++) {
                        JsonElement item = jsonArr.get(i);
                        // Each entry must be an object with "vcard", "id" and "etag", or the
                        // exception aborts the whole response into failure.
                        JsonObject item2 = item.getAsJsonObject();
                        String vcard_str = item2.get("vcard").getAsString();
                        VCard vCard = VCard.parse(vcard_str);
                        vCard.setId(item2.get("id").getAsInt());
                        vCard.setEtag(item2.get("etag").getAsInt());
                        // The key is the id taken from the JSON wrapper, so a duplicate id in the
                        // response keeps only its last entry.
                        responseBody.put(vCard.getId(), vCard);
                    }
                }
            }
            if (responseBody != null) {
                if (successCallback != null)
                    successCallback.accept(httpCode, responseBody);
            } else {
                if (failureCallback != null)
                    failureCallback.call();
            }

        } catch (Exception ex) {
            logger.error(ExceptionUtils.buildStackTrace(ex));
            if (failureCallback != null)
                failureCallback.call();
        }
    }

    @Override
    protected void onError(String msg) {
        if (failureCallback != null)
            failureCallback.call();
    }

    public void setIds(List<Integer> ids) {
        this.ids = ids;
    }

}
