/*
 * Percent-encodes the file name at the end of a URL as UTF-8.
 */
package norvivex.dc.common;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL helpers.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * Percent-encodes the part after the last '/' (a file name with spaces or other letters), e.g.
     * ".../download/7/my file.txt" becomes ".../download/7/my%20file.txt".
     */
    public static String encodeUrlLastPart(String url) {
        int slash = url.lastIndexOf('/');
        String lastPart = url.substring(slash + 1);
        // URLEncoder writes spaces as "+", which is turned into %20; a real plus was already
        // encoded as %2B, so "a+b c" becomes "a%2Bb%20c". Without any '/', slash is -1 and the
        // whole string is encoded.
        return url.substring(0, slash + 1) + URLEncoder.encode(lastPart, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
