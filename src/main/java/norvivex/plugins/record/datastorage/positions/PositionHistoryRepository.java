/*
 * Builds a native SQL query in steps. It starts with a fixed filter on the host hash, adds one
 * clause per known condition code, binds the matching parameters in a second pass, and sets an
 * optional row limit. Each call opens and closes its own PersistenceHolder and wraps the work in a
 * transaction.
 */
package norvivex.plugins.record.datastorage.positions;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.TimeUtils;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.operation.BetweenOperation;
import norvivex.dc.database.PersistenceHolder;
import norvivex.plugins.record.audio.info.AudioSampleInfoRepository;

/**
 * Reads and writes recorded positions of this host; a restriction's user, time and count become
 * the query's parameters.
 */
public class PositionHistoryRepository {

    private static final Logger logger = LoggerFactory.getLogger(PositionHistoryRepository.class.getName());

    public void create(PositionHistory positionHistory) {
        PersistenceHolder persistenceHolder = new PersistenceHolder();
        persistenceHolder.begin();
        persistenceHolder.getEntityManager().persist(positionHistory);
        persistenceHolder.commit();
        persistenceHolder.close();
    }

    /** Newest first; a null restriction gives all rows of this host. */
    public List<PositionHistory> get(Restriction<PositionHistory> restriction) {
        try {
            PersistenceHolder persistenceHolder = new PersistenceHolder();
            persistenceHolder.begin();
            // Every query is limited to this host's rows, so rows of other servers are never
            // returned.
            StringBuilder sql = new StringBuilder("SELECT ph.* FROM position_history ph WHERE ph.server_hash = :serverHash");
            List<Condition<PositionHistory>> conditions = restriction != null ? restriction.getConditions() : List.of();
            for (Condition<PositionHistory> condition : conditions) {
                switch (condition.getCode()) {
                    // Unknown condition codes add nothing here and bind nothing below. A new code
                    // must be handled in both switches; otherwise an unbound or unknown parameter
                    // makes the query fail, and the method returns an empty list.
                    case "participant_user_id" -> sql.append(" AND ph.user_id = :userId");
                    // The startTimestamp code filters the date column. SQL BETWEEN includes both
                    // ends; any other operation compares for equality with the first value.
                    case "startTimestamp" -> sql.append(condition.getOperation() instanceof BetweenOperation
                            ? " AND ph.date BETWEEN :from AND :to" : " AND ph.date = :from");
                    default -> {
                    }
                }
            }
            sql.append(" ORDER BY ph.id DESC");
            Query query = persistenceHolder.getEntityManager().createNativeQuery(sql.toString(), PositionHistory.class);
            query.setParameter("serverHash", ConnectionUtil.HOST_HASH);
            for (Condition<PositionHistory> condition : conditions) {
                switch (condition.getCode()) {
                    // A user id that is not a number throws here and, like every failure in this
                    // method, is logged and turned into an empty list.
                    case "participant_user_id" -> query.setParameter("userId", Integer.parseInt(condition.getStringValue()));
                    case "startTimestamp" -> {
                        query.setParameter("from", TimeUtils.getTimeMillis(condition.getStringValue()));
                        if (condition.getOperation() instanceof BetweenOperation) {
                            // The upper bound is the second string value; the export's range
                            // supplies its from and to times as two RFC strings.
                            query.setParameter("to", TimeUtils.getTimeMillis(condition.getStringValues().get(1)));
                        }
                    }
                    default -> {
                    }
                }
            }
            if (restriction != null) {
                // A null restriction sets no limit; otherwise the count comes from the audio
                // repository's shared helper.
                query.setMaxResults(AudioSampleInfoRepository.getMaxCount(restriction));
            }
            List<PositionHistory> positions = query.getResultList();
            persistenceHolder.commit();
            persistenceHolder.close();
            return positions;
        } catch (Exception exception) {
            logger.error(ExceptionUtils.buildStackTrace(exception));
            return new ArrayList<>();
        }
    }
}
