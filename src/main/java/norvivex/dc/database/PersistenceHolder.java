/*
 * Opens one process-wide JPA EntityManagerFactory over an AES-encrypted H2 file database in the
 * active working directory. Each PersistenceHolder gets its own EntityManager and transaction from
 * that factory. openEntityManagerFactory must succeed before any holder is built, or the
 * constructor throws; after closeEntityManagerFactory, new holders fail the same way. A holder is
 * used as begin, then commit or rollback, then close. Errors from these steps are logged and
 * collected, not thrown, and callers read them through getExceptions.
 */
package norvivex.dc.database;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.WorkingDirectoryManager;
import norvivex.dc.common.ExceptionUtils;

public class PersistenceHolder {
    private static final String PERSISTENCE_UNIT_DEFAULT = "default";
    private static final Logger logger = LoggerFactory.getLogger(PersistenceHolder.class);
    /**
     * An AtomicReference, so open, close and constructors on different threads see the current
     * factory.
     */
    private static final AtomicReference<EntityManagerFactory> entityManagerFactory = new AtomicReference<>();

    private final List<Exception> exceptions = new ArrayList<>();
    private final EntityManager entityManager;
    private final EntityTransaction transaction;

    /**
     * Each holder opens a new EntityManager, which the caller must release with close.
     */
    public PersistenceHolder() {
        EntityManagerFactory emf = entityManagerFactory.get();
        if (emf == null) {
            throw new IllegalStateException(
                "EntityManagerFactory is not initialized — database may have failed to open. "
                    + "Check earlier logs for Hibernate/H2 errors."
            );
        }
        this.entityManager = emf.createEntityManager();
        this.transaction = entityManager.getTransaction();
    }

    public static void openEntityManagerFactory() {
        DatabaseBootstrap.getDataConnection();
        // The database file is named "data" in the active path, and CIPHER=AES makes H2 treat it
        // as encrypted. For example, an active path of C:\w gives jdbc:h2:C:\w\data;CIPHER=AES.
        String dburl = "jdbc:h2:" + WorkingDirectoryManager.getInstance().getActivePath() + File.separatorChar + "data;CIPHER=AES";
        Map<String, Object> map = prepareConfig(dburl);
        try {
            EntityManagerFactory emf = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT_DEFAULT, map);
            entityManagerFactory.set(emf);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    @NotNull
    private static Map<String, Object> prepareConfig(final String dburl) {
        Map<String, Object> map = new HashMap<>();
        map.put("javax.persistence.jdbc.driver", "org.h2.Driver");
        map.put("javax.persistence.jdbc.url", dburl);
        map.put("javax.persistence.jdbc.user", new String(DatabaseBootstrap.getDbUserName(), StandardCharsets.UTF_8));
        map.put("javax.persistence.jdbc.password", new String(DatabaseBootstrap.getDbPwd(), StandardCharsets.UTF_8));
        map.put("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        map.put("hibernate.hbm2ddl.auto", "validate");
        map.put("current_session_context_class", "thread");
        map.put("hibernate.show_sql", "false");
        return map;
    }

    public static void closeEntityManagerFactory() {
        // Clearing the reference first makes new holders fail at once, and only one caller
        // receives the factory to close. An IllegalStateException from a factory already closed is
        // ignored.
        EntityManagerFactory emf = entityManagerFactory.getAndSet(null);
        if (emf != null && emf.isOpen()) {
            try {
                emf.close();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public void begin() {
        transaction.begin();
    }

    /**
     * A failed commit rolls back and records the error instead of throwing, so callers must check
     * getExceptions. If the rollback also fails, its exception is added before the commit's.
     */
    public void commit() {
        try {
            transaction.commit();
        } catch (Exception exception) {
            rollback();
            exceptions.add(exception);
            logger.error(String.format("Unable to commit transaction. %s", ExceptionUtils.buildStackTrace(exception)));
        }
    }

    public void rollback() {
        try {
            transaction.rollback();
        } catch (Exception exception) {
            exceptions.add(exception);
            logger.error(String.format("Unable to rollback transaction. %s", ExceptionUtils.buildStackTrace(exception)));
        }
    }

    public void close() {
        if (entityManager != null) {
            try {
                entityManager.close();
            } catch (Exception exception) {
                exceptions.add(exception);
                logger.error(String.format("Unable to close transaction. %s", ExceptionUtils.buildStackTrace(exception)));
            }
        }
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * Returns a copy, so callers cannot change the holder's own list.
     */
    public List<Exception> getExceptions() {
        return new ArrayList<>(exceptions);
    }
}
