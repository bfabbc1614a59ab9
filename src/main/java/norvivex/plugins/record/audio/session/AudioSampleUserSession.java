/*
 * Links a talker to a stored sample through plain id columns, with no mapped relation. The service
 * writes one row per user after the sample row. The named query loads all rows of one sample by
 * its id.
 */
package norvivex.plugins.record.audio.session;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A user whose voice is in a recorded audio sample, with the voice session it came in.
 */
@Entity
@Table(name = "audio_sample_user_sessions")
@NamedQuery(name = "AudioSampleUserSession.getByAudioSampleInfoId",
        query = "SELECT s FROM AudioSampleUserSession s WHERE s.audioSampleInfoId = :audioSampleInfoId")
public class AudioSampleUserSession {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "audio_sample_info_id")
    private Long audioSampleInfoId;

    @Column(name = "user_id")
    private Integer userId;

    @Column(name = "session_id")
    private Integer sessionId;

    /**
     * JPA needs this no-argument constructor to build rows read from the database.
     */
    public AudioSampleUserSession() {
    }

    /**
     * The service passes the sample's generated id here. With no setters, a row is not changed
     * after it is created.
     */
    public AudioSampleUserSession(Long audioSampleInfoId, Integer userId, Integer sessionId) {
        this.audioSampleInfoId = audioSampleInfoId;
        this.userId = userId;
        this.sessionId = sessionId;
    }

    public Long getAudioSampleInfoId() {
        return audioSampleInfoId;
    }

    public Integer getUserId() {
        return userId;
    }

    public Integer getSessionId() {
        return sessionId;
    }
}
