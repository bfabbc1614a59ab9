/*
 * Keeps string settings in one table through a single JDBC connection opened in the constructor.
 * Reads select by key, and writes use H2's MERGE, so a key is inserted once and updated after
 * that. Every method is synchronized on the provider, so two threads never use the connection at
 * once. When opening fails, or after close, reads return null and writes are dropped.
 */
package norvivex.settings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.database.DatabaseBootstrap;

/**
 * Settings kept in the table {@code application_settings(key, value)} of the encrypted settings
 * database of the active folder (the active user's folder, or the working directory while no
 * user is active). The provider is bound to the folder that was active when it was created;
 * SettingsManager.reinit replaces it after a switch.
 */
// KEY and VALUE are quoted: H2 2.x treats them as keywords, H2 1.4 does not; quoted upper-case
// names are what unquoted key and value meant in H2 1.4, so both read the same table.
public class H2SettingsProvider implements ISettingsProvider {

    private static final Logger logger = LoggerFactory.getLogger(H2SettingsProvider.class.getName());

    /**
     * Null when the database could not be opened or after close; every method checks this first.
     */
    private Connection connection;

    public H2SettingsProvider() {
        try {
            connection = DatabaseBootstrap.getSettingConnection();
            // IF NOT EXISTS leaves an existing table and its rows untouched, so this is harmless
            // on every construction.
            try (Statement st = connection.createStatement()) {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS application_settings ("
                        + "\"KEY\"   VARCHAR(1024) NOT NULL PRIMARY KEY, "
                        + "\"VALUE\" VARCHAR)");
            }
        } catch (SQLException e) {
            // Without a database every setting reads as its default and writes are lost.
            logger.error("Cannot open the settings database: {}", e.getMessage());
            connection = null;
        }
    }

    @Override
    public synchronized String getApplicationSetting(String key) {
        if (connection == null) {
            return null;
        }
        try (PreparedStatement ps = connection.prepareStatement("SELECT \"VALUE\" FROM application_settings WHERE \"KEY\" = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                // The key is the primary key, so at most one row matches; no row means the setting
                // was never written.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            logger.error("Cannot read setting {}: {}", key, e.getMessage());
            return null;
        }
    }

    @Override
    public synchronized void putApplicationSetting(String key, String value) {
        if (connection == null) {
            return;
        }
        // MERGE with KEY("KEY") updates the row with a matching key or inserts a new one; a key
        // longer than 1024 characters fails here, and the write is only logged.
        try (PreparedStatement ps = connection.prepareStatement("MERGE INTO application_settings (\"KEY\", \"VALUE\") KEY (\"KEY\") VALUES (?, ?)")) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.error("Cannot write setting {}: {}", key, e.getMessage());
        }
    }

    @Override
    public synchronized void close() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            logger.warn("Closing the settings database failed: {}", e.getMessage());
        }
        // Cleared even when close failed, so later calls act as if the database never opened, and
        // a second close does nothing.
        connection = null;
    }
}
