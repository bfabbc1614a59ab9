/*
 * Streams a GET answer into a file on disk. Only a 200 answer with a body is written, and the
 * success callback then gets the status and the target path. Every other outcome, including other
 * 2xx codes, ends in the failure callback, which carries no message.
 */
package norvivex.service.request;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BiConsumer;

import org.apache.http.HttpResponse;

import norvivex.dc.common.Callback;

/**
 * Downloads a URL (with the Bearer token) into a file. The success callback gets the status and the
 * file's path once a 200 answer is written; the failure callback runs otherwise.
 */
public class DownloadFileRequest extends Request {

    private final String targetPath;
    private BiConsumer<Integer, String> successCallback;
    private Callback failureCallback;

    public DownloadFileRequest(String url, String targetPath, String token) {
        super(Method.GET, url, token);
        this.targetPath = targetPath;
    }

    public void setSuccessCallback(BiConsumer<Integer, String> successCallback) {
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
        int status = httpResponse.getStatusLine().getStatusCode();
        // A 204 or 304 is treated as a failure just like a 404, since only 200 is accepted.
        if (status != 200 || httpResponse.getEntity() == null) {
            onError("HTTP " + status);
            return;
        }
        // FileOutputStream creates or truncates the target, so an existing file at that path is
        // overwritten.
        try (OutputStream out = new FileOutputStream(targetPath)) {
            httpResponse.getEntity().writeTo(out);
        } catch (IOException e) {
            // A write failure skips the success callback.
            onError(e.getMessage());
            return;
        }
        if (successCallback != null) {
            successCallback.accept(status, targetPath);
        }
    }

    @Override
    protected void onError(String errorMessage) {
        if (failureCallback != null) {
            failureCallback.call();
        }
    }
}
