/*
 * Reads and writes audio sample records through a PersistenceHolder-wrapped JPA EntityManager. A
 * write persists one entity inside a begin, commit and close sequence. A read builds a native SQL
 * string from a Restriction's conditions, binds named parameters in a second pass over the same
 * conditions, caps the row count, and returns entities newest id first. Every read is limited to
 * rows whose server_hash is null or equals ConnectionUtil.HOST_HASH. The static row-cap helper is
 * also used by the message history repository.
 */
package norvivex.plugins.record.audio.info;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.TimeUtils;
import norvivex.dc.common.restriction.LogicType;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.condition.CountCondition;
import norvivex.dc.common.restriction.operation.BetweenOperation;
import norvivex.dc.database.PersistenceHolder;

public class AudioSampleInfoRepository {

    private static final Logger logger = LoggerFactory.getLogger(AudioSampleInfoRepository.class.getName());

    /**
     * Create audio sample into DB
     */
    public void create(AudioSampleInfo audioSampleInfo) {
        // Each call opens its own PersistenceHolder, and begin comes before getEntityManager and
        // persist, with commit before close. Nothing is caught here, so an exception from any of
        // these calls reaches the caller.
        PersistenceHolder persistenceHolder = new PersistenceHolder();
        persistenceHolder.begin();
        EntityManager entityManager = persistenceHolder.getEntityManager();
        entityManager.persist(audioSampleInfo);
        persistenceHolder.commit();
        persistenceHolder.close();
    }

    /**
     * Get audio recorded info from the DB
     */
    public List<AudioSampleInfo> getAllHistory() {
        // A null restriction makes get skip the join, the extra conditions, the row cap and all
        // parameter binding, so only the server-hash filter and the ordering remain.
        return get(null);
    }

    /**
     * Get audio recorded info from the DB.
     * If restriction is not set, return all records.
     */
    public List<AudioSampleInfo> get(Restriction<AudioSampleInfo> restriction) {
        PersistenceHolder persistenceHolder = null;
        try {
            persistenceHolder = new PersistenceHolder();
            persistenceHolder.begin();

            StringBuilder queryStringBuilder = new StringBuilder();
            queryStringBuilder.append("SELECT DISTINCT asi.* FROM audio_sample_info asi");

            // Declared outside the restriction branch because the binding pass further down needs
            // it to set :userId.
            Condition<AudioSampleInfo> participantCondition = null;

            StringBuilder conditionStringBuilder = new StringBuilder();
            if (restriction != null) {
                // Only the first participant_user_id condition counts, and it adds an inner join,
                // so samples with no session row for that user drop out. The switch below has no
                // case for this code, so it adds nothing to the condition string.
                participantCondition = restriction.getConditions()
                        .stream()
                        .filter(condition -> condition.getCode().equals("participant_user_id"))
                        .findFirst().orElse(null);

                if (participantCondition != null) {
                    queryStringBuilder.append(" JOIN audio_sample_user_sessions asus ON ");

                    queryStringBuilder.append("asus.audio_sample_info_id = asi.id AND ");
                    queryStringBuilder.append("asus.user_id = :userId");
                }

                // Any logic type other than AND joins the conditions with OR.
                String logicTypeString = (restriction.getLogicType() == LogicType.AND) ? "AND" : "OR";
                for (Condition<AudioSampleInfo> condition : restriction.getConditions()) {
                    switch (condition.getCode()) {
                        case "toChannelId":
                            // A separator goes in only when the builder already holds text, so the
                            // first clause has none. Example: with AND, a type condition followed
                            // by a toChannelId condition gives "(asi.type <op> :type) AND
                            // (asi.to_channel_id <op> :toChannelId)", where <op> is each
                            // operation's code.
                            conditionStringBuilder.append(StringUtils.isNotBlank(conditionStringBuilder.toString()) ? " " + logicTypeString + " " : "");
                            conditionStringBuilder.append("(asi.to_channel_id ").append(condition.getOperation().getCode()).append(" :toChannelId)");
                            break;
                        case "type":
                            conditionStringBuilder.append(StringUtils.isNotBlank(conditionStringBuilder.toString()) ? " " + logicTypeString + " " : "");
                            conditionStringBuilder.append("(asi.type ").append(condition.getOperation().getCode()).append(" :type)");
                            break;
                        case "startTimestamp":
                            conditionStringBuilder.append(StringUtils.isNotBlank(conditionStringBuilder.toString()) ? " " + logicTypeString + " " : "");
                            // A between condition needs two placeholders and two values, and its
                            // operation code sits between the column and the first placeholder.
                            if (condition.getOperation() instanceof BetweenOperation) {
                                conditionStringBuilder.append("(asi.start_timestamp ").append(condition.getOperation().getCode()).append(" :startTimestamp1 AND :startTimestamp2)");
                            } else {
                                conditionStringBuilder.append("(asi.start_timestamp ").append(condition.getOperation().getCode()).append(" :startTimestamp)");
                            }
                            break;
                    }
                }
            }
            // The host hash is written into the SQL text rather than bound. Rows with no
            // server_hash are returned to every host.
            queryStringBuilder.append(" WHERE (asi.server_hash IS NULL OR asi.server_hash=").append(ConnectionUtil.HOST_HASH).append(')');

            // The condition clauses are attached after the server-hash filter with AND. When no
            // condition had a known code, nothing is added.
            if (StringUtils.isNotBlank(conditionStringBuilder.toString())) {
                queryStringBuilder.append(" AND ").append(conditionStringBuilder.toString());
            }

            queryStringBuilder.append(" ORDER BY asi.id DESC");

            // Passing AudioSampleInfo.class makes the provider map each result row to that entity.
            Query query = persistenceHolder.getEntityManager().createNativeQuery(queryStringBuilder.toString(), AudioSampleInfo.class);
            if (restriction != null) {
                // Integer.MAX_VALUE when the restriction has no CountCondition, so the result is
                // effectively uncapped.
                int maxCount = getMaxCount(restriction);
                query.setMaxResults(maxCount);

                if (participantCondition != null) {
                    query.setParameter("userId", Integer.parseInt(participantCondition.getStringValue()));
                }

                // Parameter names here must match the placeholders built above, case by case.
                // Conditions with unknown codes were skipped in both loops, so they bind nothing.
                for (Condition<AudioSampleInfo> condition : restriction.getConditions()) {
                    switch (condition.getCode()) {
                        case "toChannelId":
                            // Values arrive as strings and are parsed here. A non-numeric value
                            // throws and ends in the catch block with an empty list.
                            query.setParameter("toChannelId", Integer.valueOf(condition.getStringValue()));
                            break;
                        case "type":
                            query.setParameter("type", Integer.valueOf(condition.getStringValue()));
                            break;
                        case "startTimestamp":
                            if (condition.getOperation() instanceof BetweenOperation) {
                                query.setParameter("startTimestamp1", TimeUtils.getTimeMillis(condition.getStringValue()));
                                // The upper bound is the second entry of getStringValues, so a
                                // between condition must carry at least two values.
                                query.setParameter("startTimestamp2", TimeUtils.getTimeMillis(condition.getStringValues().get(1)));
                            } else {
                                query.setParameter("startTimestamp", TimeUtils.getTimeMillis(condition.getStringValue()));
                            }
                            break;
                    }
                }
            }
            List<AudioSampleInfo> audioSampleInfoList = query.getResultList();

            persistenceHolder.commit();
            persistenceHolder.close();
            return audioSampleInfoList;
        } catch (Exception exception) {
            logger.error(ExceptionUtils.buildStackTrace(exception));
            if (persistenceHolder != null) {
                persistenceHolder.rollback();
                persistenceHolder.close();
            }
            return new ArrayList<>();
        }
    }

    /**
     * Scans for the first CountCondition and parses its string value as the row limit. Example: a
     * CountCondition with value "50" yields 50, and with none the result is Integer.MAX_VALUE. A
     * non-numeric value throws NumberFormatException.
     */
    public static int getMaxCount(Restriction restriction) {
        CountCondition countCondition = (CountCondition) restriction.getConditions()
                .stream()
                .filter(condition -> condition instanceof CountCondition)
                .findFirst().orElse(null);

        return countCondition != null ? Integer.valueOf(countCondition.getStringValue()) : Integer.MAX_VALUE;
    }
}
