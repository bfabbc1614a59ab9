/*
 * Reuses the string download and overrides only how the bytes become text, encoding them as
 * standard base64 instead of decoding them as UTF-8.
 */
package norvivex.service.request;

import java.util.Base64;

/**
 * Reads an image of the dispatcher's file store, GET {base}/api/files/{fileId}, as base64 text.
 */
public class DownloadBase64ImageRequest extends DownloadFileRequestAsString {

    public DownloadBase64ImageRequest(String baseUrl, String fileId, String token) {
        super(baseUrl, fileId, token);
    }

    @Override
    protected String text(byte[] content) {
        return Base64.getEncoder().encodeToString(content);
    }
}
