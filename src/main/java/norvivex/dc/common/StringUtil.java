/*
 * Shortens display text to a fixed maximum length.
 */
package norvivex.dc.common;

/**
 * Text helpers for the screen.
 */
public final class StringUtil {

    /** Longest text shown in a list or combo box before it is cut. */
    public static final int MAX_SCREEN_LENGTH = 40;

    private StringUtil() {
    }

    /** The text, cut to MAX_SCREEN_LENGTH characters with "…" when longer. */
    public static String cropLongScreenString(String text) {
        if (text == null || text.length() <= MAX_SCREEN_LENGTH) {
            return text;
        }
        // 39 characters plus the ellipsis make exactly 40, so a 45-character text shows its first
        // 39 characters and "…"; null and texts of up to 40 characters pass unchanged.
        return text.substring(0, MAX_SCREEN_LENGTH - 1) + "…";
    }
}
