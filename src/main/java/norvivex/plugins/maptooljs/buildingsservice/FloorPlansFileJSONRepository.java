/*
 * Keeps one file id per server in a small settings-database table, matched on the host and port
 * that ConnectionUtil supplies at each call. Reads return null and writes return false on any
 * SQLException after logging only its message, so callers see failure as a value rather than an
 * exception. update replaces the row by calling remove first and then inserting.
 */
package norvivex.plugins.maptooljs.buildingsservice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.database.DatabaseBootstrap;

/**
 * Stores, in the settings database, the id of the floor plans config file whose data is cached on
 * disk, one per server (host and port).
 */
public class FloorPlansFileJSONRepository {
    private static final Logger logger = LoggerFactory.getLogger(FloorPlansFileJSONRepository.class.getName());

    /**
     * Every call fetches the settings connection and first runs CREATE TABLE IF NOT EXISTS, so the
     * table exists before any query; the try block closes only the Statement, and the connection
     * is returned for the caller to prepare its query on.
     */
    private Connection connection() throws SQLException {
        Connection connection = DatabaseBootstrap.getSettingConnection();
        try (Statement st = connection.createStatement()) {
            // The table has no primary or unique key, so one row per host and port is kept only by
            // update deleting before it inserts.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS floor_plans_file ("
                    + "server_name VARCHAR(255) NOT NULL, server_port INT NOT NULL, file_id VARCHAR(255) NOT NULL)");
        }
        return connection;
    }

    /** The saved file id of the current server, or null. */
    public String getFileIdForServer() {
        try (PreparedStatement st = connection().prepareStatement(
                "SELECT file_id FROM floor_plans_file WHERE server_name=? AND server_port=?")) {
            // Host and port are read at each call, so the row used is the one for whichever server
            // is current at that moment.
            st.setString(1, ConnectionUtil.getHost());
            st.setInt(2, ConnectionUtil.getPort());
            try (ResultSet rs = st.executeQuery()) {
                // Takes the first matching row if several exist; no row gives null, just as any
                // SQL error does.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            logger.error("Floor plans file id not read: {}", e.getMessage());
            return null;
        }
    }

    /** Saves the file id of the current server. */
    public boolean update(String fileId) {
        // If the delete fails, nothing is inserted and false is returned. The two steps are
        // separate statements, so a failed insert after a successful delete leaves no row at all.
        if (!remove()) {
            return false;
        }
        try (PreparedStatement st = connection().prepareStatement(
                "INSERT INTO floor_plans_file (server_name, server_port, file_id) VALUES (?, ?, ?)")) {
            st.setString(1, ConnectionUtil.getHost());
            st.setInt(2, ConnectionUtil.getPort());
            st.setString(3, fileId);
            st.executeUpdate();
            return true;
        } catch (SQLException e) {
            logger.error("Floor plans file id not saved: {}", e.getMessage());
            return false;
        }
    }

    /** Forgets the file id of the current server. */
    public boolean remove() {
        try (PreparedStatement st = connection().prepareStatement(
                "DELETE FROM floor_plans_file WHERE server_name=? AND server_port=?")) {
            st.setString(1, ConnectionUtil.getHost());
            st.setInt(2, ConnectionUtil.getPort());
            st.executeUpdate();
            return true;
        } catch (SQLException e) {
            logger.error("Floor plans file id not removed: {}", e.getMessage());
            return false;
        }
    }
}
