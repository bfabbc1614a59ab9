/*
 * Stores the ids of muted users, keyed by server name, port and current user, in a
 * users_mute_status table on the settings connection from DatabaseBootstrap. The constructor opens
 * the connection and builds the table if it is missing or lacks a column. Each public method first
 * reopens a null or closed connection and checks the schema the same way. SQL errors in the public
 * methods are logged and sent to the notification manager rather than thrown.
 */
package norvivex.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.database.DatabaseBootstrap;

public class UserRepository
{
	private static final Logger logger = LoggerFactory.getLogger(UserRepository.class.getName());

	/**
	 * Shared by all methods and replaced by ensureConnection when null or closed; this class never
	 * closes it.
	 */
	private Connection dbConnection;

	/**
	 * Creates Repository
	 */
	public UserRepository()
	{
		init();
	}

	/**
	 * Initialisation of local data base;
	 */
	private void init()
	{
		// load or create an empty database
		try
		{
			dbConnection = DatabaseBootstrap.getSettingConnection();

			// A single missing column counts as a missing schema, so createSchema drops and
			// recreates the table and discards its rows.
			if(!schemaExists(dbConnection))
			{
				createSchema(dbConnection);
			}
		}
		catch(SQLException ex)
		{
			// Only reported; if the connection call threw, dbConnection stays null and later calls
			// retry through ensureConnection.
			logger.error(ex.getMessage());
			Globals.NOTIFICATION_MANAGER.error(ex);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * QUERY: does users_mute_status exist with all expected columns?
	 */
	private boolean schemaExists(Connection con)
	{
		// QUERY: does table users_mute_status exist
		try (Statement st = con.createStatement())
		{
			// The result is discarded; any SQLException from a probe means the table or that
			// column is absent.
			st.executeQuery("SELECT count(*) FROM users_mute_status;");
		}
		catch(SQLException ex)
		{
			return false;
		}

		// QUERY: does column server_name exist in users_mute_status
		try (Statement st = con.createStatement())
		{
			st.executeQuery("SELECT count(server_name) FROM users_mute_status;");
		}
		catch(SQLException ex)
		{
			return false;
		}

		// QUERY: does column server_port exist in users_mute_status
		try (Statement st = con.createStatement())
		{
			st.executeQuery("SELECT count(server_port) FROM users_mute_status;");
		}
		catch(SQLException ex)
		{
			return false;
		}

		// QUERY: does column user_id exist in users_mute_status
		try (Statement st = con.createStatement())
		{
			st.executeQuery("SELECT count(user_id) FROM users_mute_status;");
		}
		catch(SQLException ex)
		{
			return false;
		}

		// QUERY: does column current_user_id exist in users_mute_status
		try
		{
			try (Statement st = con.createStatement())
			{
				st.executeQuery("SELECT count(current_user_id) FROM users_mute_status;");
			}
		}
		catch(SQLException ex)
		{
			return false;
		}

		return true;
	}

	/**
	 * Creates data base structure
	 */
	private void createSchema(Connection connection) throws SQLException
	{
		Statement st = null;

		//DROP USERS_MUTE_STATUS
		try
		{
			st = connection.createStatement();
			// Dropping first lets a table with an older column set be replaced; when no table
			// exists the drop fails and is only logged.
			st.executeUpdate("DROP TABLE users_mute_status");
		}
		catch(SQLException ex)
		{
			logger.warn("IF ERROR IN \"DROP TABLE\" - IT`S OK : " + ex.getMessage());
		}
		finally
		{
			DbUtils.closeQuietly(st);
		}

		// CREATE TABLE users_mute_status
		try
		{
			st = connection.createStatement();
			String table = "CREATE TABLE users_mute_status("
				+ "server_name VARCHAR(255) NOT NULL,"
				+ "server_port INT NOT NULL,"
				+ "current_user_id INT NOT NULL,"
				+ "user_id INT NOT NULL"
				+ ");";

			st.executeUpdate(table);
		}
		catch(SQLException ex)
		{
			logger.error(ex.getMessage());
		}
		finally
		{
			DbUtils.closeQuietly(st);
		}
	}

	/**
	 * Reconnects only when the connection is null or closed; errors are logged, not thrown, and
	 * callers check only for null.
	 */
	private void ensureConnection()
	{
		try
		{
			if (dbConnection == null || dbConnection.isClosed())
			{
				dbConnection = DatabaseBootstrap.getSettingConnection();
				if (dbConnection != null && !schemaExists(dbConnection)) {
					createSchema(dbConnection);
				}
			}
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage());
		}
	}

	public boolean add(String serverName, long serverPort, int currentUserId, int userId)
	{
		ensureConnection();
		if (dbConnection == null) return false;

		PreparedStatement statement = null;
		try
		{
			String query = "INSERT INTO users_mute_status (SERVER_NAME, SERVER_PORT, CURRENT_USER_ID, USER_ID) VALUES ";
			query += "(?, ?, ?, ?);";
			statement = dbConnection.prepareStatement(query);
			// String.valueOf turns a null server name into the text "null", so the NOT NULL column
			// still gets a value.
			statement.setString(1, String.valueOf(serverName));
			statement.setLong(2, serverPort);
			statement.setInt(3, currentUserId);
			statement.setInt(4, userId);
			// Duplicates are not checked, so adding the same four values twice stores two rows.
			statement.executeUpdate();
		}
		catch(SQLException e)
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

	public boolean remove(String serverName, long serverPort, int currentUserId, int userId)
	{
		ensureConnection();
		if (dbConnection == null) return false;

		PreparedStatement statement = null;
		try
		{
			// Deletes every row that matches all four values, including duplicates left by
			// repeated add calls.
			String query = "DELETE FROM users_mute_status WHERE server_name=? AND server_port=? AND current_user_id=? AND user_id=?;";
			statement = dbConnection.prepareStatement(query);
			statement.setString(1, String.valueOf(serverName));
			statement.setLong(2, serverPort);
			statement.setInt(3, currentUserId);
			statement.setInt(4, userId);
			statement.executeUpdate();
		}
		catch(SQLException e)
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
	 * Returns the muted user ids in result-set order, one entry per stored row; an empty list
	 * means none found, no connection, or a query error.
	 */
	public List<Integer> getUsersMutedStatus(String serverName, long serverPort, int currentUserId)
	{
		ensureConnection();
		if (dbConnection == null) return new ArrayList<>();

		PreparedStatement statement = null;
		ResultSet rs = null;
		ArrayList<Integer> resultList = new ArrayList<>();

		try
		{
			statement = dbConnection.prepareStatement("SELECT user_id FROM users_mute_status WHERE server_name=? AND server_port=? AND current_user_id=?;");
			statement.setString(1, String.valueOf(serverName));
			statement.setLong(2, serverPort);
			statement.setInt(3, currentUserId);
			rs = statement.executeQuery();

			while(rs.next())
			{
				resultList.add(rs.getInt(1));
			}

		}
		catch(SQLException e)
		{
			logger.error(e.getMessage());
			Globals.NOTIFICATION_MANAGER.error(e);
			return resultList;
		}
		finally
		{
			// Closing the statement also closes its result set under JDBC, so the second call
			// finds it already closed.
			DbUtils.closeQuietly(statement);
			DbUtils.closeQuietly(rs);
		}

		return resultList;
	}
}
