/*
 * Sends a DELETE for a stored file and reports the outcome through two optional callbacks. Any
 * server answer, whatever its status, goes to the success callback with the body text. A request
 * that could not complete, or whose body could not be read, goes to the failure callback with a
 * message.
 */
package norvivex.service.request;

import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Removes a file from the dispatcher's file store, DELETE {base}/api/files/{fileInfoId}. The success
 * callback gets every answer: its status and body; the failure callback the reason when the request
 * could not be made.
 */
public class DeleteFileRequest extends Request {

    private BiConsumer<Integer, String> successCallback;
    private Consumer<String> failureCallback;

    public DeleteFileRequest(String baseUrl, String token, String fileInfoId) {
        super(Method.DELETE, String.format("%s/api/files/%s", baseUrl, fileInfoId), token);
    }

    public void setSuccessCallback(BiConsumer<Integer, String> successCallback) {
        this.successCallback = successCallback;
    }

    public void setFailureCallback(Consumer<String> failureCallback) {
        this.failureCallback = failureCallback;
    }

    @Override
    protected void onBeforeSend() {
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        String body;
        try {
            // The body is read as UTF-8 before the callback runs; an answer with no entity gives
            // null.
            body = httpResponse.getEntity() == null ? null : EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A failed read takes the failure path, and the success callback is skipped.
            onError(e.getMessage());
            return;
        }
        if (successCallback != null) {
            successCallback.accept(httpResponse.getStatusLine().getStatusCode(), body);
        }
    }

    @Override
    protected void onError(String errorMessage) {
        if (failureCallback != null) {
            failureCallback.accept(errorMessage);
        }
    }
}
