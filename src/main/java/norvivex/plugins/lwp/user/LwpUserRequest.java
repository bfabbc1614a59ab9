/*
 * Carries every call LwpUserService makes to the LWP user endpoints. The service passes a complete
 * URL and an optional JSON string, and gets back the status and the raw body text, which it parses
 * itself. The callback is invoked without a null check, so it must be set before the request runs.
 */
package norvivex.plugins.lwp.user;

import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * A request to the LWP user endpoints. The optional body is sent as JSON; the callback gets the
 * status code and the answer body (null when there is none).
 */
class LwpUserRequest extends Request {

    private static final Logger logger = LoggerFactory.getLogger(LwpUserRequest.class.getName());

    /**
     * Null for the list GET and the init POST, which send no data.
     */
    private final String body;
    private BiConsumer<Integer, String> resultCallback;

    LwpUserRequest(Method method, String url, String token, String body) {
        super(method, url, token);
        this.body = body;
    }

    @Override
    protected void onBeforeSend() {
        if (body != null) {
            setData(body);
        }
    }

    /**
     * A request that could not be made reaches the callback with status -1.
     */
    @Override
    protected void onError(String errorMessage) {
        logger.error("LWP user request failed: {}", errorMessage);
        // The service reads -1 like any other non-200 status, so a change request reports false
        // and the list stays as it was.
        resultCallback.accept(-1, null);
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        // Stays null when there is no entity or reading it fails; the status is delivered either
        // way.
        String answer = null;
        try {
            if (httpResponse.getEntity() != null) {
                answer = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.buildStackTrace(e));
        }
        resultCallback.accept(httpResponse.getStatusLine().getStatusCode(), answer);
    }

    void setResultCallback(BiConsumer<Integer, String> resultCallback) {
        this.resultCallback = resultCallback;
    }
}
