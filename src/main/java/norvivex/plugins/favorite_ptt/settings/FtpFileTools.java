/*
 * Static helpers that wrap the server's download and upload requests for the favourite-PTT file.
 * The server address comes from ConnectionUtil and the token from the connection passed in.
 * Results come back through callbacks, with an error string in place of content on failure. An
 * upload first copies the stream into a temporary file, because the request sends from disk, and
 * deletes that file on either outcome.
 */
package norvivex.plugins.favorite_ptt.settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ConnectionUtil;
import norvivex.service.connection.ConnectionService;
import norvivex.service.request.DownloadFileByteArrayRequest;
import norvivex.service.request.UploadFileRequest;

/**
 * Reads and writes a file kept in the dispatcher server's file store, by file id, with the token of
 * the given connection.
 */
public final class FtpFileTools {

    private static final Logger logger = LoggerFactory.getLogger(FtpFileTools.class.getName());

    private FtpFileTools() {
    }

    private static String serverUrl() {
        // Joins host-with-protocol and port with a colon, e.g. a host and port 8443 give
        // "<host>:8443".
        return String.format("%s:%d", ConnectionUtil.getHostWithProtocol(), ConnectionUtil.getPort());
    }

    /**
     * Calls back once: with (null, content) when the file was read, or with (error, null).
     */
    public static void downloadFile(String fileId, BiConsumer<String, InputStream> callback,
                                    ConnectionService connectionService) {
        DownloadFileByteArrayRequest request = new DownloadFileByteArrayRequest(serverUrl(), fileId,
                connectionService.getToken());
        request.setSuccessCallback((status, content) -> {
            // A status below 400 with a body counts as read; e.g. 404 gives "HTTP 404", and a 200
            // without content gives "HTTP 200".
            if (status < 400 && content != null) {
                callback.accept(null, new ByteArrayInputStream(content));
            } else {
                callback.accept(String.format("HTTP %d", status), null);
            }
        });
        // A transport failure reports the file id, not a status.
        request.setFailureCallback(() -> callback.accept(String.format("Unable to download file %s", fileId), null));
        request.execute();
    }

    /**
     * Stores the content as a new file. On success calls back with (null, new file id); on failure
     * calls errorCallback with the reason.
     */
    public static void uploadFile(InputStream content, BiConsumer<String, String> callback,
                                  Consumer<String> errorCallback, ConnectionService connectionService) {
        // The temporary file goes to the default temp directory with the prefix "fptt" and the
        // suffix ".json". Files.copy reads content to its end but does not close it, so the caller
        // keeps ownership of the stream.
        File file;
        try {
            // The upload request sends a file from disk.
            file = File.createTempFile("fptt", ".json");
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file; without it the copy throws FileAlreadyExistsException.
            Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // No request is sent and callback is never called; only errorCallback gets the
            // message.
            errorCallback.accept(e.getMessage());
            return;
        }
        UploadFileRequest request = new UploadFileRequest(serverUrl(), file.getAbsolutePath(),
                connectionService.getToken());
        request.setSuccessCallback((status, fileId) -> {
            // The temporary file is deleted before either callback runs, whatever the status.
            deleteQuietly(file);
            if (status < 400) {
                callback.accept(null, fileId);
            } else {
                errorCallback.accept(String.format("HTTP %d", status));
            }
        });
        request.setFailureCallback(error -> {
            deleteQuietly(file);
            errorCallback.accept(error);
        });
        request.execute();
    }

    private static void deleteQuietly(File file) {
        // A failed delete is only logged; it never reaches the callbacks.
        if (!file.delete()) {
            logger.warn("Cannot delete {}", file);
        }
    }
}
