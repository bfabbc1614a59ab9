/*
 * Compares the release stored in the global profile settings with the release this build reports,
 * logs a warning when they differ, and stores the current release. Errors from the profile store
 * are only logged, so a failed check never stops the caller.
 */
package norvivex.service.version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.GeneratedConfig;
import norvivex.profiles.ProfileManager;

/**
 * Run before each login: notes in the log when this installation runs a different application
 * version than at its last login, and remembers the current one.
 */
public class VersionCheck implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(VersionCheck.class.getName());

    static final String LAST_VERSION_KEY = "app.version";

    @Override
    public void run() {
        try {
            ProfileManager profiles = ProfileManager.getInstance();
            String last = profiles.getGlobal(LAST_VERSION_KEY);
            String current = GeneratedConfig.APP_RELEASE;
            // A missing or empty stored value, as on the first run, gives no warning but is still
            // replaced below.
            if (last != null && !last.isEmpty() && !last.equals(current)) {
                logger.warn("Application version changed from {} to {}", last, current);
            }
            if (!current.equals(last)) {
                profiles.putGlobal(LAST_VERSION_KEY, current);
            }
        } catch (Exception failure) {
            logger.warn("Version check failed: {}", failure.getMessage());
        }
    }
}
