/*
 * Turns a throwable's full stack trace into a string, e.g. for logging.
 */
package norvivex.dc.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The full stack trace of the throwable, causes included, as printed by
     * {@link Throwable#printStackTrace()}.
     */
    public static String buildStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
