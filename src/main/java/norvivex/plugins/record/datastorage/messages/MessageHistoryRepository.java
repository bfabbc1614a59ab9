/*
 * Stores chat message history in the message_history table through two routes. Writes, trimming
 * and full reads use one long-lived JDBC Connection from DatabaseBootstrap. It is opened in the
 * constructor, reopened by ensureConnection whenever it is null or closed, and given the table
 * when a probe query fails. Filtered reads instead open a JPA PersistenceHolder per call and build
 * a native query from a Restriction, as the audio sample repository does. Every operation works
 * only on rows of ConnectionUtil.HOST_HASH, and database errors are logged rather than thrown.
 */
package norvivex.plugins.record.datastorage.messages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Query;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.TimeUtils;
import norvivex.dc.common.restriction.LogicType;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.operation.BetweenOperation;
import norvivex.dc.database.DatabaseBootstrap;
import norvivex.dc.database.PersistenceHolder;
import norvivex.plugins.record.audio.info.AudioSampleInfoRepository;

public class MessageHistoryRepository {

    private static final Logger logger = LoggerFactory.getLogger(MessageHistoryRepository.class.getName());
    /**
     * Shared by add, trim and getAll. It stays null when no connection could be opened, and those
     * methods then return without touching the database.
     */
    private Connection dbConnection = null;

    public MessageHistoryRepository() {
        init();
    }

    /**
     * Setup connection to the database
     */
    private void init() {

        // Errors here are logged and also reported to the notification manager. The repository is
        // still constructed, and ensureConnection tries again before each JDBC operation.
        try {
            dbConnection = getConnection();

            // create the table into database
            if (!schemaExists(dbConnection)) {
                createSchema(dbConnection);
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage());
            Globals.NOTIFICATION_MANAGER.error(ex);
        }
    }

    private void ensureConnection() {

        try {
            // An open connection is reused as is. Unlike init, a failure here is only logged.
            if (dbConnection == null || dbConnection.isClosed()) {
                dbConnection = getConnection();

                // create the table into database
                if (dbConnection != null && !schemaExists(dbConnection)) {
                    createSchema(dbConnection);
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
    }

    /**
     * Replaces any stored copy of the message. The row with the same host hash and id is deleted
     * and committed first, then the new row is inserted and committed. Returns true on every path,
     * including no connection and SQL errors, so the result carries no success signal.
     */
    public boolean add(MessageHistory messageHistory) {

        ensureConnection();
        if (dbConnection == null) {
            return true;
        }

        Statement statement = null;
        String query = null;
        try {
            statement = dbConnection.createStatement();
            // Host hash and id are formatted into the SQL with %d, so both must be integral
            // values.
            query = String.format("DELETE FROM message_history WHERE server_hash = %d AND id = %d",
                    ConnectionUtil.HOST_HASH, messageHistory.getId());
            statement.executeUpdate(query);
            dbConnection.commit();

            // The delete statement is closed here because the variable is about to point at the
            // prepared statement, which the finally block then closes.
            DbUtils.closeQuietly(statement);

            // Column order fixes the parameter indexes below: 1 host hash, 2 id, 3 date, 4 source,
            // 5 target, 6 target type, 7 attrs, 8 message.
            query = "INSERT INTO message_history (server_hash, id, date, source, target, target_type, attrs, message)" +
                    "VALUES(?,?,?,?,?,?,?,?)";
            PreparedStatement preparedStatement = dbConnection.prepareStatement(query);
            statement = preparedStatement;
            preparedStatement.setObject(1, ConnectionUtil.HOST_HASH);
            preparedStatement.setObject(2, messageHistory.getId());
            preparedStatement.setObject(3, messageHistory.getDate());
            preparedStatement.setObject(4, messageHistory.getSource());
            preparedStatement.setObject(5, messageHistory.getTarget());
            preparedStatement.setObject(6, messageHistory.getTargetType());
            preparedStatement.setString(7, messageHistory.getAttrs());
            preparedStatement.setString(8, messageHistory.getMessage());
            preparedStatement.executeUpdate();
            dbConnection.commit();
        } catch (SQLException e) {
            // The query variable holds whichever statement was running, delete or insert, so the
            // log shows which one failed.
            logger.error(e.getMessage() + "\n" + messageHistory.getId() + ":" + messageHistory.getMessage() + "\n" + query);
            return true;
        } finally {
            DbUtils.closeQuietly(statement);
        }

        return true;
    }

    /**
     * Doubles single quotes through commons-lang StringEscapeUtils.escapeSql.
     */
    private String escapeToSQL(String val) {
        return StringEscapeUtils.escapeSql(val);
    }

    /**
     * Deletes this host's rows whose date is below the given value, so a row dated exactly at the
     * cutoff stays. Like add, it returns true on every path.
     */
    public boolean trim(long date) {

        ensureConnection();
        if (dbConnection == null) {
            return true;
        }

        Statement statement = null;
        String query;
        try {
            statement = dbConnection.createStatement();
            query = String.format("" +
                            "DELETE FROM message_history WHERE " +
                            "server_hash = %d and date < %d",
                    ConnectionUtil.HOST_HASH,
                    date);

            statement.executeUpdate(query);
        } catch (SQLException e) {
            logger.error(e.getMessage());
            Globals.NOTIFICATION_MANAGER.error(e);
            return true;
        } finally {
            DbUtils.closeQuietly(statement);
        }

        return true;
    }

    /**
     * Loads every row of this host with no ordering or limit. The list is created before the
     * connection check, so a missing connection gives an empty list, and an SQL error mid-read
     * returns the rows already collected.
     */
    public List<MessageHistory> getAll() {

        ensureConnection();

        List<MessageHistory> messages = new ArrayList<>();
        if (dbConnection == null) {
            return messages;
        }

        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = dbConnection.createStatement();
            rs = statement.executeQuery(String.format("SELECT * FROM message_history WHERE server_hash=%s", ConnectionUtil.HOST_HASH));
            while (rs.next()) {
                // Each column is read by name and passed to the builder in the same order in which
                // add writes them.
                MessageHistory message = MessageHistoryBuilder.build(
                        rs.getInt("server_hash"),
                        rs.getLong("id"),
                        rs.getLong("date"),
                        rs.getInt("source"),
                        rs.getInt("target"),
                        rs.getInt("target_type"),
                        rs.getString("attrs"),
                        rs.getString("message"));
                messages.add(message);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage());
            Globals.NOTIFICATION_MANAGER.error(e);
            return messages;
        } finally {
            // Statement and result set are both closed quietly, even when the read failed.
            DbUtils.closeQuietly(statement);
            DbUtils.closeQuietly(rs);
        }

        return messages;
    }

    /**
     * Get messages history from the DB.
     */
    public List<MessageHistory> get(Restriction<MessageHistory> restriction) {
        // Unlike the audio version, this method needs a non-null restriction because its
        // conditions are read at once, and a null one ends in the catch block with an empty list.
        // The host filter already opens the WHERE clause, so the conditions are appended with AND.
        PersistenceHolder persistenceHolder = null;
        try {
            persistenceHolder = new PersistenceHolder();
            persistenceHolder.begin();

            StringBuilder queryStringBuilder = new StringBuilder();
            queryStringBuilder.append(String.format("SELECT DISTINCT mh.* FROM message_history mh WHERE mh.server_hash=%s", ConnectionUtil.HOST_HASH));

            // Found up front so :toUserId can be bound once after the query is created. The
            // placeholder appears twice in the SQL but shares one name.
            Condition<MessageHistory> participantCondition = restriction.getConditions()
                    .stream()
                    .filter(condition -> condition.getCode().equals("participant_user_id"))
                    .findFirst()
                    .orElse(null);

            StringBuilder conditionStringBuilder = new StringBuilder();
            String logicTypeString = (restriction.getLogicType() == LogicType.AND) ? "AND" : "OR";
            for (Condition<MessageHistory> condition : restriction.getConditions()) {
                switch (condition.getCode()) {
                    case "toChannelId":
                        conditionStringBuilder.append(StringUtils.isNotBlank(conditionStringBuilder.toString()) ? " " + logicTypeString + " " : "");
                        // target_type 0 marks a message sent to a user and any other value marks a
                        // channel, so this clause matches only channel messages.
                        conditionStringBuilder.append("(mh.target_type <> 0 AND mh.target ").append(condition.getOperation().getCode()).append(" :toChannelId)");
                        break;
                    case "participant_user_id":
                        conditionStringBuilder.append(StringUtils.isNotBlank(conditionStringBuilder.toString()) ? " " + logicTypeString + " " : "");

                        // Matches messages the user sent, plus direct messages addressed to that
                        // user. Example: with user 7, a row with source 7 matches whatever its
                        // target, and so does a row with target_type 0 and target 7.
                        conditionStringBuilder.append("(mh.source = :toUserId ");
                        conditionStringBuilder.append("OR (mh.target_type = 0 AND mh.target = :toUserId))");
                        break;
                    case "startTimestamp":
                        conditionStringBuilder.append(StringUtils.isNotBlank(conditionStringBuilder.toString()) ? " " + logicTypeString + " " : "");
                        if (condition.getOperation() instanceof BetweenOperation) {
                            conditionStringBuilder.append("(mh.date ").append(condition.getOperation().getCode()).append(" :startTimestamp1 AND :startTimestamp2)");
                        } else {
                            conditionStringBuilder.append("(mh.date ").append(condition.getOperation().getCode()).append(" :startTimestamp)");
                        }
                        break;
                    case "message":
                        conditionStringBuilder.append(StringUtils.isNotBlank(conditionStringBuilder.toString()) ? " " + logicTypeString + " " : "");
                        // This clause ignores the operation code and always uses LIKE. The bound
                        // value is wrapped in % below, which gives a substring match.
                        conditionStringBuilder.append("(mh.message ").append("like :message)");
                        break;
                }
            }

            if (StringUtils.isNotBlank(conditionStringBuilder.toString())) {
                queryStringBuilder.append(" AND ").append(conditionStringBuilder.toString());
            }

            queryStringBuilder.append(" ORDER BY mh.id DESC");

            // Reuses the audio repository's helper, which returns the first CountCondition's value
            // or Integer.MAX_VALUE.
            int maxCount = AudioSampleInfoRepository.getMaxCount(restriction);

            Query query = persistenceHolder.getEntityManager().createNativeQuery(queryStringBuilder.toString(), MessageHistory.class)
                    .setMaxResults(maxCount);

            if (participantCondition != null) {
                query.setParameter("toUserId", Integer.parseInt(participantCondition.getStringValue()));
            }

            // Binding follows the same codes as the builder loop. participant_user_id was already
            // bound above, so it has no case here.
            for (Condition<MessageHistory> condition : restriction.getConditions()) {
                switch (condition.getCode()) {
                    case "toChannelId":
                        query.setParameter("toChannelId", Integer.valueOf(condition.getStringValue()));
                        break;
                    case "startTimestamp":
                        if (condition.getOperation() instanceof BetweenOperation) {
                            query.setParameter("startTimestamp1", TimeUtils.getTimeMillis(condition.getStringValue()));
                            query.setParameter("startTimestamp2", TimeUtils.getTimeMillis(condition.getStringValues().get(1)));
                        } else {
                            query.setParameter("startTimestamp", TimeUtils.getTimeMillis(condition.getStringValue()));
                        }
                        break;
                    case "message":
                        // Example: searching for hello binds %hello%, which matches any message
                        // containing it. A % or _ in the search value also acts as a LIKE
                        // wildcard.
                        query.setParameter("message", "%" + condition.getStringValue() + "%");
                        break;
                }
            }
            List<MessageHistory> messageList = query.getResultList();

            persistenceHolder.commit();
            persistenceHolder.close();
            return messageList;
        } catch (Exception exception) {
            logger.error(ExceptionUtils.buildStackTrace(exception));
            if (persistenceHolder != null) {
                // Rollback and close sit in their own try, so a failure there is logged and the
                // method still returns an empty list.
                try {
                    persistenceHolder.rollback();
                    persistenceHolder.close();
                } catch (Exception closeException) {
                    logger.error(closeException.getMessage());
                }
            }
            return new ArrayList<>();
        }
    }

    /**
     * Any SQLException from the probe, not only a missing table, makes the caller try to create
     * the schema.
     */
    private boolean schemaExists(Connection con) {
        try (Statement st = con.createStatement()) {
            st.executeQuery("SELECT count(*) FROM message_history;");
            return true;
        } catch (SQLException ex) {
            return false;
        }
    }

    private void createSchema(Connection connection) throws SQLException {
        DatabaseBootstrap.createMessageHistorySchemaIfNotExists(connection);
    }

    private Connection getConnection() throws Exception {
        return DatabaseBootstrap.getDataConnection();
    }
}
