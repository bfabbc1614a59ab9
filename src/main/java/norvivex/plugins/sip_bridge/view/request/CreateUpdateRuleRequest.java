/*
 * Sends a batch of vCards to the phonebook contacts endpoint as a PUT request. The JSON body is
 * assembled in onBeforeSend. The outcome goes to an optional callback as a success flag and an
 * error text. Status 201 gives (true, null). Any other status, an exception while reading the
 * response, or a transport error gives false with a message naming the cards.
 */
package norvivex.plugins.sip_bridge.view.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;
import norvivex.plugins.indoor.gson.LocalDateTimeAdapter;
import norvivex.plugins.sip_bridge.model.VCard;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

public class CreateUpdateRuleRequest extends Request {

    private static final Logger logger = LoggerFactory.getLogger(CreateUpdateRuleRequest.class.getName());

    private final static Gson gson = new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter()).create();

    private final Collection<VCard> vCards;

    private BiConsumer<Boolean, String> callback;

    public CreateUpdateRuleRequest(String url, String accessKey, Collection<VCard> vCards) {
        super(Method.PUT, String.format("%s/api/phonebook/v1/contacts", url), accessKey);
        this.vCards = vCards;
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        try {

            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
            // Only 201 counts as success, so even a 200 is reported as a failure with the response
            // body as the reason.
            if (httpStatusCode == 201) {
                if (callback != null) {
                    callback.accept(true, null);
                }
            } else {
                if (callback != null) {
                    // The response body is read only when a callback exists to receive it.
                    String s = EntityUtils.toString(httpResponse.getEntity());
                    logger.error(s);
                    callback.accept(false, "Unable to create vCard " + vCards + " (" + s + ")");
                }
            }

        } catch (Exception exception) {
            // Exceptions from reading the status or the body are logged and reported as a failure
            // carrying the exception message.
            logger.error(ExceptionUtils.buildStackTrace(exception));
            if (callback != null) {
                callback.accept(false, "Unable to create vcard " + vCards + " (" + exception.getMessage() + ")");
            }
        }
    }

    @Override
    protected void onBeforeSend() {
        // Cards with an id go out as updates with id and etag, and cards without one carry only
        // the escaped vCard text. For id 7 and etag 3 this yields {"id":7,"etag":3,"vcard":"..."}.
        // The values are written without quotes, and an empty collection sends {"contacts": []}.
        String collect = vCards.stream().map(vc -> {
            return "{" + (vc.getId() != null ? "\"id\":" + vc.getId() + ",\"etag\":" + vc.getEtag() + "," : "") + "\"vcard\":\"" + VCard.escape(vc.serialize()) + "\"}";
        }).collect(Collectors.joining(","));
        String data = "{\"contacts\": [" + collect + "]}";
        setData(data);
    }

    @Override
    protected void onError(String errorMessage) {
        if (callback != null) {
            callback.accept(false, "unable to create vCard " + vCards.toString());
        }
    }

    public void setCallback(BiConsumer<Boolean, String> callback) {
        this.callback = callback;
    }
}
