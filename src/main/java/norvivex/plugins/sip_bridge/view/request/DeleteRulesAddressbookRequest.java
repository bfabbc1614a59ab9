/*
 * Deletes a batch of phonebook contacts with one DELETE request. Each contact is identified in the
 * query string by its id and etag, so there is no body. A 200 status passes the code to the
 * success callback. Any other status, an exception or a transport error calls the failure
 * callback. The success callback is invoked without a null check, so it must be set before the
 * request is sent.
 */
package norvivex.plugins.sip_bridge.view.request;

import java.util.Collection;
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

public class DeleteRulesAddressbookRequest extends Request {

    private static final Logger logger = LoggerFactory.getLogger(DeleteRulesAddressbookRequest.class.getName());

    private Consumer<Integer> successCallback;
    private Callback failureCallback;

    public DeleteRulesAddressbookRequest(String url, String accessKey, Collection<VCard> cards) {
        super(Method.DELETE, buildUrl(url, cards), accessKey);
    }

    private static String buildUrl(String url, Collection<VCard> vCards) {
        // Each card adds an id/etag pair joined by "&". Cards with ids 4 and 9 and etags 1 and 2
        // give "...contacts?id=4&etag=1&id=9&etag=2", and an empty collection leaves the URL
        // ending in "?".
        String res_url = String.format("%s/api/phonebook/v1/contacts?%s", url, vCards.stream().map(vc -> "id=" + vc.getId() + "&etag=" + vc.getEtag()).collect(Collectors.joining("&")));
        return res_url;
    }

    public void setSuccessCallback(Consumer<Integer> successCallback) {
        this.successCallback = successCallback;
    }

    public void setFailureCallback(Callback failureCallback) {
        this.failureCallback = failureCallback;
    }

    /**
     * Nothing to prepare, because all the data is already in the URL.
     */
    @Override
    protected void onBeforeSend() {
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        try {

            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
            if (httpStatusCode == 200) {
                successCallback.accept(httpStatusCode);
            } else {
                failureCallback.call();
            }

        } catch (Exception exception) {
            // The try also covers the callbacks themselves, so an exception thrown by the success
            // callback ends in a failure callback as well.
            logger.error(ExceptionUtils.buildStackTrace(exception));
            if (failureCallback != null) {
                failureCallback.call();
            }
        }

    }

    @Override
    protected void onError(String errorMessage) {
        if (failureCallback != null) {
            failureCallback.call();
        }
    }
}
