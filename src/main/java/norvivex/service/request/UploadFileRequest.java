/*
 * Posts a file from disk as an octet-stream body and reads the new file's id from a JSON answer.
 * Every server answer reaches the success callback with its status, plus the id when the status is
 * below 400. Failures to send, or a missing or malformed JSON body on success, reach the failure
 * callback with a message.
 */
package norvivex.service.request;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sends a file from disk as the binary body of a POST. Given a server base URL and a file path it
 * stores the file in the dispatcher's file store, POST {base}/api/files, whose answer is
 * {"id": fileId}. The success callback gets every answer: its status and the new file id (null when
 * the status is 400 or above); the failure callback gets the reason when the request could not be made.
 */
public class UploadFileRequest extends Request {

    private final File file;
    private BiConsumer<Integer, String> successCallback;
    private Consumer<String> failureCallback;

    /** Posts the file to the given URL as it is. */
    public UploadFileRequest(String url, File file, String token) {
        super(Method.POST, url, token);
        this.file = file;
    }

    /** Stores the file in the file store of the server at baseUrl. */
    public UploadFileRequest(String baseUrl, String filePath, String token) {
        this(baseUrl + "/api/files", new File(filePath), token);
    }

    public void setSuccessCallback(BiConsumer<Integer, String> successCallback) {
        this.successCallback = successCallback;
    }

    public void setFailureCallback(Consumer<String> failureCallback) {
        this.failureCallback = failureCallback;
    }

    @Override
    protected void onBeforeSend() {
        // Created at send time; a FileEntity can be written again, so the request rebuilt after a
        // certificate confirmation still carries the file.
        setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        int status = httpResponse.getStatusLine().getStatusCode();
        String fileId = null;
        // Error answers skip parsing and pass a null id, so callers must check the status before
        // using the id.
        if (status < 400) {
            try {
                fileId = new JSONObject(EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8)).getString("id");
            } catch (Exception e) {
                onError(e.getMessage());
                return;
            }
        }
        if (successCallback != null) {
            successCallback.accept(status, fileId);
        }
    }

    @Override
    protected void onError(String errorMessage) {
        if (failureCallback != null) {
            failureCallback.accept(errorMessage);
        }
    }
}
