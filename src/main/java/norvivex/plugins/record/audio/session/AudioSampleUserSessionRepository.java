/*
 * Stores and looks up the user-session rows that link users to audio samples, each call inside its
 * own PersistenceHolder begin, commit and close sequence.
 */
package norvivex.plugins.record.audio.session;

import java.util.List;

import javax.persistence.EntityManager;

import norvivex.dc.database.PersistenceHolder;

public class AudioSampleUserSessionRepository {

    /**
     * Create AudioSampleUserSessions into DB
     */
    public void create(AudioSampleUserSession audioSampleUserSession) {
        // The holder is begun before persist and committed before close.
        PersistenceHolder persistenceHolder = new PersistenceHolder();
        persistenceHolder.begin();
        EntityManager entityManager = persistenceHolder.getEntityManager();
        entityManager.persist(audioSampleUserSession);
        persistenceHolder.commit();
        persistenceHolder.close();
    }

    /**
     * Get the AudioSampleUserSessions from the DB by audioSampleInfoId.
     */
    public List<AudioSampleUserSession> getByAudioSampleInfoId(Long audioSampleInfoId) {
        // Runs a JPA named query that must be declared as
        // AudioSampleUserSession.getByAudioSampleInfoId with an audioSampleInfoId parameter.
        // Exceptions are not caught, so they reach the caller.
        PersistenceHolder persistenceHolder = new PersistenceHolder();
        persistenceHolder.begin();
        List<AudioSampleUserSession> audioSampleUserSessions = persistenceHolder.getEntityManager()
                .createNamedQuery("AudioSampleUserSession.getByAudioSampleInfoId", AudioSampleUserSession.class)
                .setParameter("audioSampleInfoId", audioSampleInfoId)
                .getResultList();
        persistenceHolder.commit();
        persistenceHolder.close();

        return audioSampleUserSessions;
    }
}
