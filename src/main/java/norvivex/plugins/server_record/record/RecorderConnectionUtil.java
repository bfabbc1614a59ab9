/*
 * Reads the recorder's base URL and access key from the current user's configs, giving "" whenever
 * there is no user or no value.
 */
package norvivex.plugins.server_record.record;

import norvivex.Globals;
import norvivex.model.User;

/**
 * The address and access key of the server's recorder, which the dispatcher server hands to the
 * logged-in user as its configs recorder_url and recorder_key.
 */
public final class RecorderConnectionUtil {
    /**
     * These config keys are read from the current user on every call, so a change to the user
     * takes effect at once.
     */
    static final String URL_CONFIG = "recorder_url";
    static final String KEY_CONFIG = "recorder_key";

    private RecorderConnectionUtil() {
    }

    /** The recorder's base URL, e.g. http://127.0.0.1:8080; "" without a logged-in user. */
    public static String getUrl() {
        User user = Globals.SERVICE.getUserManager().getCurrentUser();
        return user != null ? user.getConfigOrDefault(URL_CONFIG, "") : "";
    }

    /** The key the recorder asks for; "" when none is configured. */
    public static String getAccessKey() {
        User user = Globals.SERVICE.getUserManager().getCurrentUser();
        return user != null ? user.getConfigOrDefault(KEY_CONFIG, "") : "";
    }
}
