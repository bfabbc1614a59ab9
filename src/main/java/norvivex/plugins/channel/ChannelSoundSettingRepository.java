/*
 * Persists per-channel sound settings in the settings database table channel_sound_setting: an
 * output device name, a volume and two optional volume shortcut strings. Every row is scoped by
 * the current server host, port and user id, so different servers and users keep separate
 * settings. The constructor opens the connection and builds the table when needed. add and remove
 * write to the database and then reload two in-memory maps, one by channel id and one by shortcut.
 * getDeviceEntry and shortAlreadyExists read only those maps and never query the database.
 */
package norvivex.plugins.channel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.database.DatabaseBootstrap;

public class ChannelSoundSettingRepository {
    private final static Logger logger = LoggerFactory.getLogger(ChannelSoundSettingRepository.class.getName());

    /**
     * Opened in init and reopened by ensureConnection whenever it is null or closed; each public
     * write and load goes through ensureConnection first.
     */
    private Connection dbConnection;

    /**
     * Both maps stay null until the first load, so getListChannelSoundSetting may return null.
     */
    private HashMap<Integer, ChannelDeviceEntry> listChannelSoundSetting = null;
    /**
     * Maps each non-null volume-up and volume-down shortcut string to the id of its channel, so
     * one channel can appear under two keys.
     */
    private HashMap<String, Integer> shortCutList = null;

    public ChannelSoundSettingRepository()
    {
        init();
    }

    /**
     * Returns the live map, not a copy, and null until initListSoundChannelSettings has run once.
     */
    public HashMap<Integer, ChannelDeviceEntry> getListChannelSoundSetting()
    {
        return listChannelSoundSetting;
    }

    /**
     * An SQLException is logged and shown to the user, leaving dbConnection for ensureConnection
     * to retry later; any other exception is rethrown and makes the constructor fail.
     */
    private void init()
    {
        try
        {
            dbConnection = DatabaseBootstrap.getSettingConnection();
            if (!schemaExists(dbConnection)) {
                createSchema(dbConnection);
            }
        }
        catch(SQLException ex)
        {
            logger.error(ex.getMessage());
            Globals.NOTIFICATION_MANAGER.error(ex);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Probes the table and then each of the eight columns with its own count query. Any failing
     * query, whether the table or only one column is missing, returns false and sends the caller
     * to createSchema.
     */
    private boolean schemaExists(final Connection con)
    {
        try {
            try (Statement st = con.createStatement())
            {
                st.executeQuery("SELECT count(*) FROM channel_sound_setting;");
            }
            try (Statement st = con.createStatement())
            {
                st.executeQuery("SELECT count(server_name) FROM channel_sound_setting;");
            }
            try (Statement st = con.createStatement())
            {
                st.executeQuery("SELECT count(server_port) FROM channel_sound_setting;");
            }
            try (Statement st = con.createStatement())
            {
                st.executeQuery("SELECT count(user_id) FROM channel_sound_setting;");
            }
            try (Statement st = con.createStatement())
            {
                st.executeQuery("SELECT count(channel_id) FROM channel_sound_setting;");
            }
            try (Statement st = con.createStatement())
            {
                st.executeQuery("SELECT count(device_name) FROM channel_sound_setting;");
            }
            try (Statement st = con.createStatement())
            {
                st.executeQuery("SELECT count(volume) FROM channel_sound_setting;");
            }
            try (Statement st = con.createStatement())
            {
                st.executeQuery("SELECT count(volume_up) FROM channel_sound_setting;");
            }
            try (Statement st = con.createStatement())
            {
                st.executeQuery("SELECT count(volume_down) FROM channel_sound_setting;");
            }
            return true;
        } catch (final SQLException ex) {
            return false;
        }
    }

    /**
     * Drops and recreates the table, so when schemaExists fails because of one missing column,
     * every stored row is lost.
     */
    private void createSchema(Connection connection) throws SQLException
    {
        Statement st = null;
        try {
            st = connection.createStatement();
            String table = "DROP TABLE channel_sound_setting";
            st.executeUpdate(table);
        } catch (SQLException ex) {
            // On first use there is no table to drop, so this failure is expected and only logged
            // as a warning.
            logger.warn("IF ERROR IN \"DROP TABLE\" - IT`S OK : " + ex.getMessage());
        } finally {
            DbUtils.closeQuietly(st);
        }

        try {
            st = connection.createStatement();
            String table = "CREATE TABLE channel_sound_setting(" +
                    "server_name VARCHAR(255) NOT NULL," +
                    "server_port INT NOT NULL," +
                    "user_id INT NOT NULL," +
                    "channel_id INT NOT NULL," +
                    "device_name VARCHAR(255) NOT NULL," +
                    "volume INT," +
                    "volume_up VARCHAR(255)," +
                    "volume_down VARCHAR(255)" +
                    ");";
            st.executeUpdate(table);
        } catch (SQLException ex) {
            // A failed create is only logged, not rethrown, so the caller continues as if the
            // schema were in place.
            logger.error(ex.getMessage());
        } finally {
            DbUtils.closeQuietly(st);
        }
    }

    /**
     * Any error here is only logged; the callers check dbConnection for null afterwards and give
     * up when it is missing.
     */
    private void ensureConnection()
    {
        try
        {
            if(dbConnection == null || dbConnection.isClosed())
            {
                dbConnection = DatabaseBootstrap.getSettingConnection();
                if(dbConnection != null && !schemaExists(dbConnection))
                {
                    createSchema(dbConnection);
                }
            }
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage());
        }
    }

    /**
     * Inserts a new row without checking for an existing one; update removes the old row first, so
     * that rows for one channel do not pile up. Returns false when there is no connection or the
     * insert fails.
     */
    public boolean add(int channelId, String deviceName, int volume, String volumeUp, String volumeDown)
    {
        ensureConnection();
        if(dbConnection == null)
            return false;
        PreparedStatement statement = null;
        try
        {
            statement = dbConnection.prepareStatement("INSERT INTO channel_sound_setting (SERVER_NAME, SERVER_PORT, USER_ID, CHANNEL_ID, DEVICE_NAME, VOLUME, VOLUME_UP, VOLUME_DOWN) VALUES " +
                    "(?, ?, ?, ?, ?, ?, ?, ?);");
            statement.setString(1, ConnectionUtil.getHost());
            statement.setInt(2, ConnectionUtil.getPort());
            // The current user must be known here; the same user id is used as a filter when the
            // maps are reloaded.
            statement.setInt(3, Globals.SERVICE.getUserManager().getCurrentUser().getId());
            statement.setInt(4, channelId);
            statement.setString(5, deviceName);
            statement.setInt(6, volume);
            statement.setString(7, volumeUp);
            statement.setString(8, volumeDown);

            statement.executeUpdate();
            // update list
            initListSoundChannelSettings();
        }
        catch (SQLException e)
        {
            logger.error(e.getMessage());
            Globals.NOTIFICATION_MANAGER.error(e);
            return false;
        }
        finally
        {
            DbUtils.closeQuietly(statement);
        }
        return true;
    }
    /**
     * Deletes every row for the channel under the current host, port and user; deleting a channel
     * that has no row changes nothing and still reloads the maps.
     */
    public boolean remove(int channelId)
    {
        ensureConnection();
        if(dbConnection == null)
            return false;
        PreparedStatement statement = null;
        try
        {
            statement = dbConnection.prepareStatement("DELETE FROM channel_sound_setting WHERE server_name=? AND server_port=? AND user_id=? AND channel_id=?;");
            statement.setString(1, ConnectionUtil.getHost());
            statement.setInt(2, ConnectionUtil.getPort());
            statement.setInt(3, Globals.SERVICE.getUserManager().getCurrentUser().getId());
            statement.setInt(4, channelId);
            statement.executeUpdate();
            // update list
            initListSoundChannelSettings();
        }
        catch (SQLException e)
        {
            logger.error(e.getMessage());
            Globals.NOTIFICATION_MANAGER.error(e);
            return true;
        }
        finally
        {
            DbUtils.closeQuietly(statement);
        }
        return true;
    }

    /**
     * Update is done as a delete followed by an insert, two separate statements rather than one
     * transaction.
     */
    public boolean update(int channelId,
                          String deviceName,
                          int volume,
                          String volumeUp,
                          String volumeDown
    ){
        if(remove(channelId))
        {
            return add(channelId, deviceName, volume, volumeUp, volumeDown);
        }
        return false;
    }

    /**
     * Builds fresh maps and swaps them in at the end, replacing the old ones wholesale. Example: a
     * row for channel 5 with shortcuts "F5" and "F6" gives {5 -> entry} and {"F5" -> 5, "F6" ->
     * 5}. When several rows share a channel or a shortcut, the row read last wins.
     */
    public void initListSoundChannelSettings()
    {
        ensureConnection();
        if(dbConnection == null)
            return;
        final HashMap<Integer, ChannelDeviceEntry> list = new HashMap<>();
        final HashMap<String, Integer> shortList = new HashMap<>();
        PreparedStatement statement = null;
        ResultSet rs = null;
        try
        {
            statement  = dbConnection.prepareStatement("SELECT * FROM channel_sound_setting WHERE user_id=? AND server_name=? AND server_port=?;");
            statement.setInt(1, Globals.SERVICE.getUserManager().getCurrentUser().getId());
            statement.setString(2, ConnectionUtil.getHost());
            statement.setInt(3, ConnectionUtil.getPort());
            rs = statement.executeQuery();
            while ( rs.next() ) {
                // channel_sound_setting(
                // 1 = server_name
                // 2 = server_port
                // 3 = user_id
                // 4 = channel_id
                // 5 = device_name
                // 6 = volume
                // 7 = volume_up
                // 8 = volume_down

                list.put(rs.getInt(4), new ChannelDeviceEntry(
                        rs.getInt(4),
                        rs.getString(5),
                        rs.getInt(6),
                        rs.getString(7),
                        rs.getString(8)
                ));

                // The shortcut columns are nullable, so absent shortcuts are skipped and never
                // become map keys.
                if(rs.getString(7) != null) shortList.put(rs.getString(7), rs.getInt(4));
                if(rs.getString(8) != null) shortList.put(rs.getString(8), rs.getInt(4));
            }
        }
        catch (SQLException e)
        {
            logger.error(e.getMessage());
            Globals.NOTIFICATION_MANAGER.error(e);
        }
        finally
        {
            DbUtils.closeQuietly(statement);
            DbUtils.closeQuietly(rs);
        }

        // Runs even after an SQLException, so the maps then hold whatever rows were read before
        // the failure.
        listChannelSoundSetting = list;
        shortCutList = shortList;
    }

    /**
     * Returns null before the first load and for any channel that has no stored row.
     */
    public ChannelDeviceEntry getDeviceEntry(int channelId)
    {
        if(listChannelSoundSetting == null)
            return null;
        return listChannelSoundSetting.get(channelId);
    }

    /**
     * A null or empty map means no shortcuts are known. Keys are compared as exact strings, so
     * "f5" does not match "F5".
     */
    public boolean shortAlreadyExists(String shortCut)
    {
        if(shortCutList == null || shortCutList.isEmpty())
            return false;
        return shortCutList.get(shortCut) != null;
    }

    /**
     * Mutable in-memory copy of one row; its setters change only this object and write nothing
     * back to the database.
     */
    public static class ChannelDeviceEntry
    {
        int channelId;
        String deviceName;
        /**
         * Read with ResultSet.getInt, so a NULL volume column arrives here as 0.
         */
        int volumeLevel;
        String volumeUp;
        String volumeDown;

        public ChannelDeviceEntry(int channelId, String deviceName, int volumeLevel, String volumeUp, String volumeDown)
        {
            this.channelId = channelId;
            this.deviceName = deviceName;
            this.volumeLevel = volumeLevel;
            this.volumeUp = volumeUp;
            this.volumeDown = volumeDown;
        }

        public String getVolumeUp() {
            return volumeUp;
        }

        public void setVolumeUp(String volumeUp) {
            this.volumeUp = volumeUp;
        }

        public String getVolumeDown() {
            return volumeDown;
        }

        public void setVolumeDown(String volumeDown) {
            this.volumeDown = volumeDown;
        }

        public int getChannelId() {
            return channelId;
        }

        public void setChannelId(int channelId) {
            this.channelId = channelId;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public int getVolumeLevel() {
            return volumeLevel;
        }

        public void setVolumeLevel(int volumeLevel) {
            this.volumeLevel = volumeLevel;
        }
    }
}
