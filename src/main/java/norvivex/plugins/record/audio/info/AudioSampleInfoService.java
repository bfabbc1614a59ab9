/*
 * Collects received voice frames into per-channel samples and writes each finished sample to the
 * database. onVoiceReceived appends a length-prefixed packet to the channel's Recording while
 * holding that recording's lock. A ticker started by start() calls endSilentSamples, which removes
 * silent recordings and passes them to store. store copies the recording under the same lock,
 * creates the sample row, then one session row per talker using the new id, then notifies the
 * listeners. stop() first detaches from audio, then stores every open recording whether or not it
 * is silent.
 */
package norvivex.plugins.record.audio.info;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.audio.AudioListener;
import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.ticker.Ticker;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.record.audio.session.AudioSampleUserSession;
import norvivex.plugins.record.audio.session.AudioSampleUserSessionRepository;

/**
 * Records the voice heard in the channels while audio recording is on: the frames of a channel
 * make one sample until the channel has been silent for {@link #SAMPLE_END_MS}; then the sample and
 * the sessions of its talkers are stored and the listeners told.
 */
public class AudioSampleInfoService implements AudioListener {

    private static final Logger logger = LoggerFactory.getLogger(AudioSampleInfoService.class.getName());
    static final long SAMPLE_END_MS = 1000;
    /** Header byte of a stored plain packet (format 1: numbers follow, then the payload). */
    private static final int PLAIN_PACKET_HEADER = 0x20;

    private final AudioSampleInfoRepository audioSampleInfoRepository = new AudioSampleInfoRepository();
    private final AudioSampleUserSessionRepository audioSampleUserSessionRepository = new AudioSampleUserSessionRepository();
    private final List<AudioSampleInfoServiceListener> listeners = new CopyOnWriteArrayList<>();
    /** Samples being recorded, by channel id. */
    private final Map<Integer, Recording> recordings = new ConcurrentHashMap<>();
    private final BooleanSupplier recordAudioEnabled;
    private Future<?> endTask;

    /**
     * Mutable state of one channel's sample. The packets and sequence change only while holding
     * the instance's monitor. lastFrameTime is volatile because the ticker reads it without the
     * lock.
     */
    private static final class Recording {
        final int channelId;
        final long start = System.currentTimeMillis();
        volatile long lastFrameTime = start;
        final ByteArrayOutputStream packets = new ByteArrayOutputStream();
        final Map<Integer, Integer> sessionsByUser = new ConcurrentHashMap<>();
        /**
         * Numbers packets within one sample starting at 0, so every new sample restarts at 0.
         */
        int sequence;

        Recording(int channelId) {
            this.channelId = channelId;
        }
    }

    public AudioSampleInfoService(BooleanSupplier recordAudioEnabled) {
        this.recordAudioEnabled = recordAudioEnabled;
    }

    public void start() {
        Globals.SERVICE.addAudioListener(this);
        Ticker.stop(endTask);
        // A sample ends on the first tick after more than SAMPLE_END_MS without frames, so the
        // stored end can trail the silence by up to one tick.
        endTask = Ticker.start(this::endSilentSamples, 200, 200);
    }

    public void stop() {
        // Detaching before storing keeps new frames out of recordings that are about to be stored
        // and cleared.
        Globals.SERVICE.removeAudioListener(this);
        Ticker.stop(endTask);
        endTask = null;
        recordings.values().forEach(this::store);
        recordings.clear();
    }

    public void addListener(AudioSampleInfoServiceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AudioSampleInfoServiceListener listener) {
        listeners.remove(listener);
    }

    public List<AudioSampleInfo> get(Restriction<AudioSampleInfo> restriction) {
        return audioSampleInfoRepository.get(restriction);
    }

    public List<AudioSampleInfo> getAllHistory() {
        return audioSampleInfoRepository.getAllHistory();
    }

    public List<AudioSampleUserSession> getUserSessions(AudioSampleInfo audioSampleInfo) {
        return audioSampleUserSessionRepository.getByAudioSampleInfoId(audioSampleInfo.getId());
    }

    @Override
    public void onVoiceReceived(byte[] frame, User userFrom, Channel userChannel) {
        if (userFrom == null || userChannel == null || frame == null || !recordAudioEnabled.getAsBoolean()) {
            return;
        }
        // All talkers in one channel share one recording. The first frame after a sample ended
        // creates a fresh recording whose start is now.
        Recording recording = recordings.computeIfAbsent(userChannel.getId(), Recording::new);
        // The lock keeps the sequence number, the length prefix and the packet of one frame
        // together, and apart from a concurrent copy in store.
        synchronized (recording) {
            long now = System.currentTimeMillis();
            recording.lastFrameTime = now;
            recording.sessionsByUser.put(userFrom.getId(), userFrom.getSession());
            byte[] packet = packet(userFrom.getSession(), recording.sequence++, frame, now - recording.start, now, userFrom.getId());
            // Each packet is preceded by its length as a 4-byte big-endian int, the layout
            // getPackets reads back. Example: a 10-byte frame from session 5, sequence 0,
            // sinceStart 0 and user id 3 takes 1+1+1+1+10+1+9+1 = 25 bytes, because the wall-clock
            // time needs 9. It is stored as 00 00 00 19 followed by the packet.
            recording.packets.writeBytes(ByteBuffer.allocate(4).putInt(packet.length).array());
            recording.packets.writeBytes(packet);
        }
    }

    @Override
    public void onVoiceSent(byte[] frame, User currentUser, Channel currentChannel) {
    }

    private void endSilentSamples() {
        long now = System.currentTimeMillis();
        for (Recording recording : recordings.values()) {
            // The two-argument remove succeeds only while the map still holds this very recording,
            // so each recording is stored once. The map's weakly consistent iteration lets frames
            // add channels during the loop.
            if (now - recording.lastFrameTime > SAMPLE_END_MS && recordings.remove(recording.channelId, recording)) {
                store(recording);
            }
        }
    }

    private void store(Recording recording) {
        try {
            AudioSampleInfo audioSampleInfo = new AudioSampleInfo();
            // Copying under the lock makes the stored bytes and the duration belong to the same
            // moment; the slower database work then runs outside the lock.
            synchronized (recording) {
                audioSampleInfo.setServerHash(ConnectionUtil.HOST_HASH);
                audioSampleInfo.setToChannelId(recording.channelId);
                audioSampleInfo.setType(AudioSampleInfo.TYPE_CHANNEL);
                audioSampleInfo.setStartTimestamp(recording.start);
                // The time from the first to the last frame, without the closing silence; a sample
                // with one frame gives about 0.
                audioSampleInfo.setDuration(recording.lastFrameTime - recording.start);
                audioSampleInfo.setAudio(recording.packets.toByteArray());
            }
            audioSampleInfoRepository.create(audioSampleInfo);
            // Session rows need the sample's generated id, so they are written only after create.
            // Any failure is logged and the sample is lost, because it has already left the map;
            // the listeners are then not called.
            recording.sessionsByUser.forEach((userId, session) -> audioSampleUserSessionRepository.create(
                    new AudioSampleUserSession(audioSampleInfo.getId(), userId, session)));
            listeners.forEach(listener -> listener.onAudioSampleInfoCreated(audioSampleInfo));
        } catch (Exception e) {
            logger.error(ExceptionUtils.buildStackTrace(e));
        }
    }

    /** The stored packets of a sample, in the order they were heard. */
    public static List<byte[]> getPackets(AudioSampleInfo audioSampleInfo) {
        List<byte[]> packets = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(audioSampleInfo.getAudio() != null ? audioSampleInfo.getAudio() : new byte[0]);
        // A null audio array reads as empty. Fewer than 4 trailing bytes are ignored, and a length
        // larger than the bytes left makes get throw BufferUnderflowException.
        while (buffer.remaining() >= 4) {
            byte[] packet = new byte[buffer.getInt()];
            buffer.get(packet);
            packets.add(packet);
        }
        return packets;
    }

    /** A plain stored packet: header, session, sequence, length, payload, then the recorder trailer. */
    private static byte[] packet(int session, int sequence, byte[] frame, long sinceStart, long time, int userId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(frame.length + 48);
        out.write(PLAIN_PACKET_HEADER);
        writeNumber(out, session);
        writeNumber(out, sequence);
        writeNumber(out, frame.length);
        out.writeBytes(frame);
        writeNumber(out, sinceStart);
        writeNumber(out, time);
        writeNumber(out, userId);
        return out.toByteArray();
    }

    /** A number as PacketDataStream reads it: 7 bits in one byte, else a marker and 8 bytes. */
    private static void writeNumber(ByteArrayOutputStream out, long value) {
        // Example: session 5 becomes the single byte 05, while a wall-clock time in milliseconds,
        // or any negative value, takes 9 bytes.
        if (value >= 0 && value < 0x80) {
            out.write((int) value);
        } else {
            out.write(0xF4);
            out.writeBytes(ByteBuffer.allocate(8).putLong(value).array());
        }
    }
}
