/*
 * Opens each database's connection on first use and reopens it when the active folder changes,
 * loading that folder's credentials first. The credentials are cached in static fields together
 * with the folder they came from, so a folder switch reloads them. Every public method that
 * touches this shared state is synchronized on the class. Opening the data connection also creates
 * the history tables, and closeConnections drops both connections so that the next getter opens
 * fresh ones.
 */
package norvivex.dc.database;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.WorkingDirectoryManager;
import norvivex.dc.core.DpapiCrypto;

/**
 * Opens the encrypted H2 databases of the active folder (WorkingDirectoryManager.getActivePath):
 * {@code settings} for the application settings and small local tables, {@code data} for the
 * recorded history (also used through JPA by PersistenceHolder).
 *
 * <p>Both are encrypted with credentials kept in the folder's {@code access} file, created on
 * first use as "user filePassword userPassword"; on Windows the file is protected with DPAPI. One
 * connection to each database is shared; it is reopened when it was closed or when the active
 * folder changed.
 */
public final class DatabaseBootstrap {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseBootstrap.class.getName());

    /**
     * Decided once, when the class loads, from whether the lower-cased os.name contains "win".
     * This choice decides whether the access file is protected with DPAPI.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name", "").toLowerCase().contains("win");

    private static final String ACCESS_FILE = "access";
    private static final String SETTINGS_DB = "settings";
    private static final String DATA_DB = "data";

    /** The data URL is the same as PersistenceHolder's, so JDBC and JPA share one open database. */
    private static final String OPTIONS = ";CIPHER=AES";

    /**
     * Each connection is paired with the folder it was opened for, so a switch of the active
     * folder can be detected.
     */
    private static Connection settingConnection;
    private static String settingConnectionFolder;
    private static Connection dataConnection;
    private static String dataConnectionFolder;

    /**
     * The folder whose access file filled dbUserName and dbPwd. loadCredentials skips rereading
     * the file while this folder matches.
     */
    private static String credentialsFolder;
    private static String dbUserName;
    private static String dbPwd;

    private DatabaseBootstrap() {
    }

    /** New random credentials: "user filePassword userPassword". */
    public static String createCryptUserPassword() {
        // Three random hex tokens separated by spaces, the first prefixed with "u". Hex digits
        // contain no spaces, so loadCredentials can split the text on spaces safely.
        return "u" + DpapiCrypto.randomHex(8) + " " + DpapiCrypto.randomHex(16) + " " + DpapiCrypto.randomHex(16);
    }

    /** The shared connection to the active folder's settings database. */
    public static synchronized Connection getSettingConnection() throws SQLException {
        String folder = WorkingDirectoryManager.getInstance().getActivePath();
        // Reopens when there is no connection, when the connection was closed elsewhere, or when
        // the active folder differs. closeQuietly accepts a null connection.
        if (settingConnection == null || settingConnection.isClosed() || !folder.equals(settingConnectionFolder)) {
            closeQuietly(settingConnection);
            // SQLException and the IllegalStateException from loadCredentials both propagate to
            // the caller here, unlike in getDataConnection.
            settingConnection = open(folder, SETTINGS_DB, OPTIONS);
            settingConnectionFolder = folder;
        }
        return settingConnection;
    }

    /**
     * The shared connection to the active folder's data database, with the tables of the recorded
     * history created; {@code null} if the database cannot be opened (the reason is logged).
     */
    public static synchronized Connection getDataConnection() {
        String folder = WorkingDirectoryManager.getInstance().getActivePath();
        try {
            if (dataConnection == null || dataConnection.isClosed() || !folder.equals(dataConnectionFolder)) {
                closeQuietly(dataConnection);
                dataConnection = open(folder, DATA_DB, OPTIONS);
                dataConnectionFolder = folder;
                // The tables are created only on a fresh connection. CREATE TABLE IF NOT EXISTS
                // leaves a database that already has them untouched.
                createMessageHistorySchemaIfNotExists(dataConnection);
                createAudioSampleSchemaIfNotExists(dataConnection);
            }
            return dataConnection;
        } catch (SQLException | IllegalStateException e) {
            logger.error("Cannot open the data database in {}: {}", folder, e.getMessage());
            return null;
        }
    }

    /** Closes both shared connections, so the active folder can be switched, moved or deleted. */
    public static synchronized void closeConnections() {
        closeQuietly(settingConnection);
        closeQuietly(dataConnection);
        // Clearing the fields makes the next getter reopen. The remembered folders and the cached
        // credentials are kept.
        settingConnection = null;
        dataConnection = null;
    }

    /** The database user name of the active folder. */
    public static synchronized byte[] getDbUserName() {
        // Reads the active folder's access file, or creates it, unless the credentials are already
        // cached for that folder.
        loadCredentials(WorkingDirectoryManager.getInstance().getActivePath());
        return dbUserName.getBytes(StandardCharsets.UTF_8);
    }

    /** The database password of the active folder, "filePassword userPassword" as H2 wants it with CIPHER. */
    public static synchronized byte[] getDbPwd() {
        loadCredentials(WorkingDirectoryManager.getInstance().getActivePath());
        return dbPwd.getBytes(StandardCharsets.UTF_8);
    }

    /** Chat message history, one row per server (hash) and message id. */
    public static void createMessageHistorySchemaIfNotExists(Connection connection) throws SQLException {
        try (Statement st = connection.createStatement()) {
            // server_hash and id together form the key, so the same message id can appear once for
            // each server.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS message_history ("
                    + "server_hash INTEGER NOT NULL, "
                    + "id          BIGINT  NOT NULL, "
                    + "date        BIGINT, "
                    + "source      INTEGER, "
                    + "target      INTEGER, "
                    + "target_type INTEGER, "
                    + "attrs       VARCHAR, "
                    + "message     VARCHAR, "
                    + "PRIMARY KEY (server_hash, id))");
        }
    }

    /** Recorded audio samples, the user sessions heard in them, and recorded positions (JPA entities of the record plugin). */
    public static void createAudioSampleSchemaIfNotExists(Connection connection) throws SQLException {
        try (Statement st = connection.createStatement()) {
            // Each table has a generated id. audio_sample_user_sessions refers to a sample through
            // audio_sample_info_id, but no foreign key is declared.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS audio_sample_info ("
                    + "id BIGINT AUTO_INCREMENT PRIMARY KEY, server_hash INTEGER, to_channel_id INTEGER, "
                    + "type INTEGER, start_timestamp BIGINT, duration BIGINT, audio BLOB)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS audio_sample_user_sessions ("
                    + "id BIGINT AUTO_INCREMENT PRIMARY KEY, audio_sample_info_id BIGINT, user_id INTEGER, session_id INTEGER)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS position_history ("
                    + "id BIGINT AUTO_INCREMENT PRIMARY KEY, server_hash INTEGER, user_id INTEGER, date BIGINT, "
                    + "latitude DOUBLE, longitude DOUBLE)");
        }
    }

    private static Connection open(String folder, String database, String options) throws SQLException {
        loadCredentials(folder);
        // For example, folder /w and database settings give jdbc:h2:/w/settings;CIPHER=AES on a
        // system that uses / as the separator.
        String url = "jdbc:h2:" + folder + File.separatorChar + database + options;
        // loadCredentials has just set dbUserName and dbPwd for this folder.
        return DriverManager.getConnection(url, dbUserName, dbPwd);
    }

    /**
     * Reads the folder's access file, creating it with new credentials if there is none. An
     * existing file is never replaced: its databases were created with its credentials.
     */
    private static void loadCredentials(String folder) {
        File accessFile = new File(folder, ACCESS_FILE);
        // The cache counts only if the folder matches and its access file still exists. A deleted
        // file leads to the else branch below and new credentials.
        if (folder.equals(credentialsFolder) && accessFile.exists()) {
            return;
        }
        try {
            String raw;
            if (accessFile.exists()) {
                byte[] stored = Files.readAllBytes(accessFile.toPath());
                // On Windows the file holds DPAPI-protected bytes; elsewhere it holds the plain
                // UTF-8 text.
                raw = IS_WINDOWS ? new DpapiCrypto().unprotect(stored) : new String(stored, StandardCharsets.UTF_8);
            } else {
                // Creates the folder as well, so a first start in an empty location works.
                Files.createDirectories(accessFile.toPath().getParent());
                raw = createCryptUserPassword();
                byte[] plain = raw.getBytes(StandardCharsets.UTF_8);
                Files.write(accessFile.toPath(), IS_WINDOWS ? new DpapiCrypto().protect(plain) : plain);
            }
            // Needs at least three parts. The user name is the first, and the CIPHER password is
            // the second and third joined by a space. A file with fewer parts throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            String[] parts = raw.split(" ");
            dbUserName = parts[0];
            dbPwd = parts[1] + " " + parts[2];
            // Set last, so if reading fails the cache still points at the previous folder and the
            // next call reads the file again.
            credentialsFolder = folder;
        } catch (IOException e) {
            // Unchecked, so getSettingConnection, getDbUserName and getDbPwd pass it on, while
            // getDataConnection catches it.
            throw new IllegalStateException("Cannot read or create " + accessFile, e);
        }
    }

    /**
     * A failed close is only logged, so it never stops a reopen.
     */
    private static void closeQuietly(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            logger.warn("Closing a database connection failed: {}", e.getMessage());
        }
    }
}
