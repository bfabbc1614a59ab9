/*
 * Converts text to and from HTML 4 entities with Commons Lang; its class is deprecated there,
 * hence the warning suppression. For example "a<b" becomes "a&lt;b" and decodes back, and null
 * passes through as null.
 */
package norvivex.plugins.ofsV3.view.export;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * CSV cells are HTML-encoded, so text with the separator, quotes or line breaks survives.
 */
@SuppressWarnings("deprecation")
public final class ExportUtils {
    private ExportUtils() {
    }

    public static String encodeHtml(String value) {
        return StringEscapeUtils.escapeHtml4(value);
    }

    public static String decodeHtml(String value) {
        return StringEscapeUtils.unescapeHtml4(value);
    }
}
