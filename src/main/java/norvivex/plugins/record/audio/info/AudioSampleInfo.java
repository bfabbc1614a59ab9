/*
 * Holds one sample per row. The database assigns the id on insert. The recording service fills the
 * other fields from its in-memory recording before creating the row. The audio column holds every
 * packet, each preceded by its length as a 4-byte big-endian int; the service's getPackets splits
 * them apart again.
 */
package norvivex.plugins.record.audio.info;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * One recorded talk heard in a channel: its start, length and the stored voice packets, one after
 * the other in the format the local player reads (header byte, session, sequence, length, payload,
 * then the time from the start of the sample, the wall-clock time and the sender's user id).
 */
@Entity
@Table(name = "audio_sample_info")
public class AudioSampleInfo {

    /** A talk in a channel. */
    public static final int TYPE_CHANNEL = 0;

    /**
     * The id is null until the row is inserted; with IDENTITY the database supplies it, so callers
     * read it only after the create call.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "server_hash")
    private Integer serverHash;

    @Column(name = "to_channel_id")
    private Integer toChannelId;

    @Column(name = "type")
    private Integer type;

    /**
     * Epoch milliseconds from System.currentTimeMillis, taken when the first frame of the sample
     * arrived.
     */
    @Column(name = "start_timestamp")
    private Long startTimestamp;

    /** Length of the talk in milliseconds. */
    @Column(name = "duration")
    private Long duration;

    /**
     * Stored as one large object because a sample grows with every frame heard; the setter keeps
     * the given array itself rather than a copy.
     */
    @Lob
    @Column(name = "audio")
    private byte[] audio;

    public Long getId() {
        return id;
    }

    public Integer getServerHash() {
        return serverHash;
    }

    public void setServerHash(Integer serverHash) {
        this.serverHash = serverHash;
    }

    public Integer getToChannelId() {
        return toChannelId;
    }

    public void setToChannelId(Integer toChannelId) {
        this.toChannelId = toChannelId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public byte[] getAudio() {
        return audio;
    }

    public void setAudio(byte[] audio) {
        this.audio = audio;
    }
}
