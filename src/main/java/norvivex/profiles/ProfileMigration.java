package norvivex.profiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.WorkingDirectoryManager;
import norvivex.dc.LoginCredentials;
import norvivex.dc.core.DpapiCrypto;

/**
 * One-time migration from the legacy single-account layout to the multi-account layout.
 *
 * <p>If the old flat {@code settings.mv.db} exists at the working directory root and no
 * {@code users/} directory is present, this class:
 * <ol>
 *   <li>Reads connection credentials from the legacy DB.</li>
 *   <li>Computes the profile hash.</li>
 *   <li>Copies {@code access}, {@code settings.mv.db}, {@code data.mv.db} and the backup files
 *       into the new {@code users/<hash>/} directory.</li>
 *   <li>Creates a {@link ProfileEntry} in the shared profile database.</li>
 * </ol>
 *
 * <p>The legacy files are left in place.
 */
public class ProfileMigration {

    private static final Logger logger = LoggerFactory.getLogger(ProfileMigration.class);

    /**
     * The class name and field name are joined with no separator. The query matches keys exactly,
     * so each string must equal the stored key character for character.
     */
    private static final String KEY_USERNAME = "norvivex.service.ConnectionSettings" + "username";
    private static final String KEY_SERVER   = "norvivex.service.ConnectionSettings" + "server";
    private static final String KEY_PORT     = "norvivex.service.ConnectionSettings" + "port";
    private static final String KEY_LANGUAGE = "norvivex.service.LanguageSettings" + "language";

    /** Performs the migration if the legacy single-account layout is detected. No-op otherwise. */
    public static void run() {
        String root = WorkingDirectoryManager.getInstance().getPath();

        // An existing users directory means nothing is done, even if settings.mv.db is still
        // present.
        if ((new File(root + File.separatorChar + "users")).exists()) {
            return;
        }

        File oldSettings = new File(root + File.separatorChar + "settings.mv.db");
        if (!oldSettings.exists()) {
            return;
        }

        // This access file is decoded through DPAPI (DpapiCrypto) on every platform, unlike the registry's own
        // access file.
        File accessFile = new File(root + File.separatorChar + "access");
        if (!accessFile.exists()) {
            logger.warn("Migration skipped: legacy access file not found");
            return;
        }

        logger.info("Migrating legacy profile to multi-profile layout…");

        try {
            String[] credentials = readAccessFile(accessFile);
            String jdbcUser = credentials[0];
            String jdbcPwd  = credentials[1];

            // readConnectionSettings returns nulls instead of throwing. A missing username is then
            // caught by the blank check below.
            String[] connection = readConnectionSettings(root, jdbcUser, jdbcPwd);
            String username = connection[0];
            String server   = connection[1];
            String port     = connection[2];
            String language = connection[3];

            // Migrate only when the legacy profile has a username and a usable endpoint.
            if (StringUtils.isBlank(username) || !LoginCredentials.isEndpointConfigured(server, port)) {
                logger.warn("Migration skipped: legacy profile has no usable endpoint (user='{}', server='{}', port='{}')",
                        username, server, port);
                return;
            }

            // Carry the legacy application-wide language across to the globals table.
            if (language != null && !language.isBlank()) {
                // Written before any files are copied, so the language is kept even if copying
                // later fails. This call also triggers registry initialisation.
                ProfileManager.getInstance().putGlobal("language", language);
            }

            // A null port becomes "" both here and in addOrUpdate below. The two must agree, or
            // the profile row's hash will not name this directory.
            String hash = ProfileEntry.computeHash(username, server, port != null ? port : "");

            // The new user is active only while its files are copied
            WorkingDirectoryManager.getInstance().setActiveUser(hash);
            String userDir = WorkingDirectoryManager.getInstance().getUserPath(hash);

            // Copy failures are logged and skipped, so the profile is still registered after a
            // partial copy. Existing destination files are overwritten.
            copyIfExists(root, userDir, "access");
            copyIfExists(root, userDir, "settings.mv.db");
            copyIfExists(root, userDir, "data.mv.db");
            // backup files, if present
            copyIfExists(root, userDir, "settings.backup");
            copyIfExists(root, userDir, "data.backup");

            WorkingDirectoryManager.getInstance().clearActiveUser();

            // Registers the profile with no avatar.
            ProfileManager.getInstance().addOrUpdate(username, server, port != null ? port : "", null);

            logger.info("Migration complete: '{}' @ {}:{} → users/{}", username, server, port, hash);

        } catch (Exception e) {
            logger.error("Migration failed: {}", e.getMessage(), e);
        }
    }

    private static String[] readAccessFile(File accessFile) throws IOException {
        DpapiCrypto crypto = new DpapiCrypto();
        String raw = crypto.unprotect(Files.readAllBytes(accessFile.toPath()));
        // Same token layout as the registry access file: first token is the user, second and third
        // rejoined with a space as the password.
        String[] parts = raw.split(" ");
        return new String[]{parts[0], parts[1] + " " + parts[2]};
    }

    /** Returns {@code {username, server, port, language}} from the legacy settings DB. */
    private static String[] readConnectionSettings(String root, String jdbcUser, String jdbcPwd) {
        String url = "jdbc:h2:" + root + File.separatorChar + "settings;CIPHER=AES";
        // Slots whose key has no row stay null. If a key appears twice, the last row read wins.
        String[] result = new String[4];
        try (Connection con = DriverManager.getConnection(url, jdbcUser, jdbcPwd);
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT key, value FROM application_settings WHERE key IN ('"
                             + KEY_USERNAME + "', '" + KEY_SERVER + "', '" + KEY_PORT + "', '" + KEY_LANGUAGE + "')")) {
            while (rs.next()) {
                String k = rs.getString("key");
                String v = rs.getString("value");
                if (KEY_USERNAME.equals(k)) {
                    result[0] = v;
                } else if (KEY_SERVER.equals(k)) {
                    result[1] = v;
                } else if (KEY_PORT.equals(k)) {
                    result[2] = v;
                } else if (KEY_LANGUAGE.equals(k)) {
                    result[3] = v;
                }
            }
        } catch (Exception e) {
            logger.error("Could not read legacy settings DB: {}", e.getMessage());
        }
        return result;
    }

    /**
     * The destination directory is not created here. A missing one makes the copy fail, which is
     * logged and not thrown.
     */
    private static void copyIfExists(String srcDir, String dstDir, String filename) {
        File src = new File(srcDir + File.separatorChar + filename);
        if (!src.exists()) {
            return;
        }
        try {
            Files.copy(
                    src.toPath(),
                    new File(dstDir + File.separatorChar + filename).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            logger.debug("Copied {} → users/…/{}", filename, filename);
        } catch (IOException e) {
            logger.warn("Could not copy {}: {}", filename, e.getMessage());
        }
    }
}
