/*
 * Holds two static file-transfer helpers: a check, with a user-facing warning, of whether a local
 * file may be uploaded, and a factory for an Apache HttpClient whose SSL socket factory uses the
 * console's TLS context and hostname verifier.
 */
package norvivex.ftutils;

import java.io.File;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import norvivex.Globals;
import norvivex.security.tls.NorvivexTls;

/**
 * File transfer helpers: what may be uploaded, and an HTTPS client over the console's TLS context.
 */
public final class FTUtils {
    private FTUtils() {
    }

    /** A readable, non-empty regular file may be uploaded; otherwise the user is told. */
    public static boolean allowBeUploaded(File file) {
        // A missing file or a directory fails isFile, an unreadable file fails canRead, and a
        // 0-byte file fails the length check.
        if (file.isFile() && file.canRead() && file.length() > 0) {
            return true;
        }
        Globals.NOTIFICATION_MANAGER.warning(String.format("%s: %s", file.getName(),
                Globals.NOTIFICATION_BUNDLE.getString("file_cannot_be_uploaded")));
        return false;
    }

    public static CloseableHttpClient getHttpsClient() {
        // Each call builds a new client, which the caller owns and has to close.
        return HttpClients.custom()
                .setSSLSocketFactory(new SSLConnectionSocketFactory(NorvivexTls.context(), NorvivexTls.hostnameVerifier()))
                .build();
    }
}
