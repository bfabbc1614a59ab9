/*
 * Fetches a stored file and turns its bytes into text through the overridable text method, then
 * reports by status. Below 400 the success callback gets the status and text; 400 and above go to
 * the failure callback, as do failures to send or to read. Subclasses change only the conversion.
 */
package norvivex.service.request;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import norvivex.dc.common.Callback;

/**
 * Reads a file of the dispatcher's file store, GET {base}/api/files/{fileId}, as UTF-8 text. The
 * success callback gets a successful answer: its status and the text (null when there is no body);
 * the failure callback runs when the file could not be read or the server refused it.
 */
public class DownloadFileRequestAsString extends Request {

    private BiConsumer<Integer, String> successCallback;
    private Callback failureCallback;

    public DownloadFileRequestAsString(String baseUrl, String fileId, String token) {
        super(Method.GET, String.format("%s/api/files/%s", baseUrl, fileId), token);
    }

    public void setSuccessCallback(BiConsumer<Integer, String> successCallback) {
        this.successCallback = successCallback;
    }

    public void setFailureCallback(Callback failureCallback) {
        this.failureCallback = failureCallback;
    }

    /** The text handed to the success callback. */
    protected String text(byte[] content) {
        // Decodes the body as UTF-8; the base64 subclass replaces this.
        return new String(content, StandardCharsets.UTF_8);
    }

    @Override
    protected void onBeforeSend() {
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        String content;
        try {
            // The body is read before the status is checked, so an error answer's body is also
            // read and converted, then dropped.
            content = httpResponse.getEntity() == null ? null : text(EntityUtils.toByteArray(httpResponse.getEntity()));
        } catch (IOException e) {
            onError(e.getMessage());
            return;
        }
        int status = httpResponse.getStatusLine().getStatusCode();
        // Redirects and other 3xx statuses still reach the success callback.
        if (status >= 400) {
            onError("HTTP " + status);
        } else if (successCallback != null) {
            successCallback.accept(status, content);
        }
    }

    @Override
    protected void onError(String errorMessage) {
        if (failureCallback != null) {
            failureCallback.call();
        }
    }
}
