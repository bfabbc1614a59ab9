/*
 * Fetches the full vCard records for a given set of contact ids in one GET and hands them to the
 * caller as a list. The constructor fixes the URL, the caller registers the success and failure
 * callbacks, and the Request hooks onResponseReceived and onError then report the outcome through
 * them. A 200 response is parsed into VCard objects, while any other status, a transport error or
 * an exception while parsing goes to the failure callback. A callback left unset means that
 * outcome is dropped without notice.
 */
package norvivex.plugins.phone_book.request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.Callback;
import norvivex.dc.common.ExceptionUtils;
import norvivex.plugins.sip_bridge.model.VCard;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

public class GetPhoneBookContactsRequest extends Request {

    private static final Logger logger = LoggerFactory.getLogger(GetPhoneBookContactsRequest.class);

    private Consumer<List<VCard>> successCallback;
    private Callback failureCallback;

    public GetPhoneBookContactsRequest(String serverUri, String clientToken, List<Integer> ids) {
        super(Method.GET, buildUrl(serverUri, ids), clientToken);
    }

    private static String buildUrl(String serverUri, List<Integer> ids) {
        return String.format("%s/api/phonebook/v1/contacts?book_id=phones&id=%s", serverUri, ids.stream().map(Object::toString).collect(Collectors.joining("&id=")));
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
                // The body is read as UTF-8 and must be a JSON object at top level, otherwise
                // getAsJsonObject throws and the catch reports failure.
                JsonObject jsonObj = new JsonParser().parse(reader).getAsJsonObject();
                List<VCard> result = new ArrayList<>();
                // A missing or JSON-null "data" counts as no contacts, so success is still
                // reported, with an empty list.
                if (jsonObj.get("data") != null && !JsonNull.INSTANCE.equals(jsonObj.get("data"))) {
                    JsonArray jsonArr = jsonObj.getAsJsonArray("data");
                    for (int i = 0; i < jsonArr.size(); i++) {
                        JsonElement item = jsonArr.get(i);
                        JsonObject item2 = item.getAsJsonObject();
                        // Each entry must be an object carrying "vcard", "id" and "etag"; one
                        // missing field throws and the whole response fails, with no partial list
                        // delivered.
                        String vcard_str = item2.get("vcard").getAsString();
                        VCard vcard = VCard.parse(vcard_str);
                        // id and etag come from the JSON wrapper around the vCard text, not from
                        // the parsed card itself.
                        vcard.setId(item2.get("id").getAsInt());
                        vcard.setEtag(item2.get("etag").getAsInt());
                        result.add(vcard);
                    }
                }
                if (successCallback != null)
                    successCallback.accept(result);
            } else {
                if (failureCallback != null)
                    failureCallback.call();
            }
        } catch (Exception e) {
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
