/*
 * Fetches a stored file into a byte array and hands the status and bytes to the success callback
 * for every answer, error statuses included. The failure callback carries no message and runs when
 * the request fails or the body cannot be read.
 */
package norvivex.service.request;

import java.io.IOException;
import java.util.function.BiConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import norvivex.dc.common.Callback;

/**
 * Reads a file of the dispatcher's file store, GET {base}/api/files/{fileId}, into memory. The
 * success callback gets every answer: its status and the body (null when there is none); the
 * failure callback runs when the file could not be read.
 */
public class DownloadFileByteArrayRequest extends Request {

    private BiConsumer<Integer, byte[]> successCallback;
    private Callback failureCallback;

    public DownloadFileByteArrayRequest(String baseUrl, String fileId, String token) {
        super(Method.GET, String.format("%s/api/files/%s", baseUrl, fileId), token);
    }

    public void setSuccessCallback(BiConsumer<Integer, byte[]> successCallback) {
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
        byte[] content;
        try {
            // The whole body is held in memory; an answer with no entity gives null rather than an
            // empty array.
            content = httpResponse.getEntity() == null ? null : EntityUtils.toByteArray(httpResponse.getEntity());
        } catch (IOException e) {
            // Routes a read failure to the failure callback, which drops the message.
            onError(e.getMessage());
            return;
        }
        if (successCallback != null) {
            successCallback.accept(httpResponse.getStatusLine().getStatusCode(), content);
        }
    }

    @Override
    protected void onError(String errorMessage) {
        if (failureCallback != null) {
            failureCallback.call();
        }
    }
}
