/*
 * Plays a stored MediaSample by feeding its packets, one by one, to an AudioEngine at the pace
 * they were recorded. Along the way it keeps the sample's play position current and notifies its
 * onChange handler on the JavaFX thread. run decodes each packet by its type, skips packets before
 * a saved position, and waits until a packet's recorder timestamp is due before calling
 * addFrameToBuffer. Once packets run out, it keeps advancing the position until the sample's
 * duration has passed. A helper thread then finishes 700 ms later: it sets the state, may reset
 * the position, and sends a null frame. stopPlaying ends the loop from another thread.
 */
package norvivex.modules.audio;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javafx.application.Platform;

import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;
import norvivex.modules.multimedia.data.stream.PacketDataStream;
import norvivex.modules.multimedia.encryption.EncryptionProvider;

public class PlayTimeOrientedThread extends Thread {
    protected static final Logger LOGGER = Logger.getLogger(PlayTimeOrientedThread.class.getName());
    private static final int BATCH_SIZE = 5;
    /**
     * getUniqueId keeps an id this low or lower as the localId itself, instead of mirroring it
     * from Integer.MAX_VALUE.
     */
    private static final int MAX_RESERVED_ID = 10000;
    /**
     * Shared by all instances; maps each localId to its buffer id so that later playbacks of the
     * same localId get the same id.
     */
    private static final Map<Integer, Integer> uniqueIds = new HashMap<>();

    private final MediaSample audio;
    private final AudioEngine audioEngine;
    private final int localId;
    /**
     * Non-null from the first packet taken until run leaves its loop; stopPlaying uses this to
     * decide whether to join.
     */
    private byte[] packet = null;
    private EncryptionProvider encryptionProvider;
    /**
     * Volatile, so a stopPlaying call on another thread ends the loop at its next check.
     */
    private volatile boolean running = true;

    public PlayTimeOrientedThread(MediaSample audio, AudioEngine audioEngine, int localID, EncryptionProvider encryptionProvider) {
        this.audioEngine = audioEngine;
        this.audio = audio;
        this.localId = localID;
        this.encryptionProvider = encryptionProvider;
    }

    public void run() {
        int uniqueId = getUniqueId(localId);
        // The engine's buffer for this id is removed first; the same id receives the closing null
        // frame at the end.
        audioEngine.removeBuffer(uniqueId);
        int playedBytes = 0;
        // A non-zero saved position, in ms, makes the loop pass over packets recorded before it.
        long skip = this.audio.getPlayTimePosition();
        long playingStartRealtime = System.currentTimeMillis();
        List<byte[]> audio = this.audio.getAudio();
        int i = 0;

        // Keeps going while not stopped and still Playing, and while packets remain or the
        // duration in ms has not passed since playingStartRealtime.
        while (running && (this.audio.getState() == MediaSampleState.Playing) && ((i < audio.size()) || (this.audio.getDuration().getTime() >= System.currentTimeMillis() - playingStartRealtime))) {
            if (i >= audio.size()){
                // all packets queued, wait until the sample duration has elapsed
                try {
                    // With every packet queued, the position follows wall time in 50 ms steps
                    // until the duration is reached.
                    this.audio.setPlayTimePosition(System.currentTimeMillis() - playingStartRealtime);
                    if (this.audio.getOnChange() != null) {
                        Platform.runLater(this.audio.getOnChange());
                    }
                    Thread.sleep(50L);
                    continue;
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                packet = audio.get(i);

                if (!running) {
                    break;
                }

                // The top three bits of the first byte choose the layout. Type 0 is RTP. Type 2 is
                // decrypted first. Every type other than 0 is then read as session, sequence and
                // length longs after the header byte.
                int type = (packet[0] >> 5) & 7;
                PacketDataStream packetDataStream = new PacketDataStream(packet);

                if (type == 2) {
                    packetDataStream = encryptionProvider.decrypt(packetDataStream, false);
                    if (packetDataStream == null) {
                        // A packet that cannot be decrypted marks the sample and ends the loop
                        // through the else branch below.
                        this.audio.setState(MediaSampleState.NeedToDecryption);
                    }
                }

                if (packetDataStream != null) {
                    int sessionId, sequenceId, lng;
                    AtomicLong recordTimestamp = new AtomicLong(-1L);
                    AtomicInteger recordUserSource = new AtomicInteger(-1);
                    packetDataStream.readByte(); // header byte

                    if (type == 0) {
                        RtpPacket packetParsed = RtpPacket.parse(packet, packet.length);
                        recordTimestamp.set(packetParsed.getRecorderTimestamp());
                        recordUserSource.set(packetParsed.getPacketFromUserId());
                        packetDataStream = new PacketDataStream(packetParsed.payload());
                        sessionId = (int) packetParsed.sessionId();
                        sequenceId = packetParsed.sequenceNumber();
                        lng = packetParsed.payload().length;
                    } else {
                        sessionId = (int) packetDataStream.readLong();
                        sequenceId = (int) packetDataStream.readLong();
                        lng = (int) packetDataStream.readLong();
                    }

                    // A localId of zero or above plays only packets of that session; a negative
                    // localId plays every session.
                    if (this.localId >= 0 && this.localId != sessionId) {
                        i++;
                        continue;
                    }

                    // Lengths that are negative or larger than the whole packet are rejected
                    // before the frame array is allocated.
                    if (lng < 0 || lng > packet.length) {
                        i++;
                        continue;
                    }

                    long now = System.currentTimeMillis();

                    byte[] decryptedPacket = new byte[lng];
                    packetDataStream.dataBlock(decryptedPacket, lng);

                    // For non-RTP packets, the recorder timestamp and sender are read from the
                    // stream after the payload.
                    if (recordTimestamp.get() == -1L) {
                        RtpPacket.getRecorderTimestamp(packetDataStream, recordTimestamp, new AtomicLong(), recordUserSource);
                    }

                    playedBytes += packet.length;
                    if (skip != 0L) {
                        // Packets recorded before skip are passed over. A packet without a
                        // timestamp counts as 60 ms, so with skip 3000 the packets at indexes 0 to
                        // 49 are skipped.
                        if (recordTimestamp.get() >= 0L && skip > recordTimestamp.get() || recordTimestamp.get() < 0L && skip > i * 60) {
                            i++;
                            continue;
                        }

                        // The timestamp terms cancel, leaving now - skip. With skip 3000 the
                        // position reads 3000 ms at once, and later packets fall due relative to
                        // that point.
                        playingStartRealtime = now - recordTimestamp.get() + recordTimestamp.get() - skip;
                        skip = 0L;
                    }

                    this.audio.setPlayTimePosition(now - playingStartRealtime);
                    try {
                        if (this.audio.getOnChange() != null) {
                            Platform.runLater(this.audio.getOnChange());
                        }
                    } catch (Exception ex) {ex.printStackTrace();}

                    // A packet recorded later than the elapsed play time waits 10 ms. Its continue
                    // skips the i++ below, so the same packet is handled again on the next pass.
                    if (recordTimestamp.get() > now - playingStartRealtime) {
                        try {
                            Thread.sleep(10L);
                            continue;
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                    // A due frame goes to the engine under its own session id and sequence number;
                    // the 10 ms sleep after it paces the loop.
                    audioEngine.addFrameToBuffer(sessionId, decryptedPacket, sequenceId);

                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        break;
                    }
                    try {
                        if (this.audio.getOnChange() != null) {
                            Platform.runLater(this.audio.getOnChange());
                        }
                    } catch (Exception ex) {ex.printStackTrace();}
                } else {
                    // Reached only when decryption failed.
                    break;
                }
            }
            i++;
        }

        packet = null;
        // Copies are made because the lambda needs effectively final values.
        long finalPlayingStartRealtime = playingStartRealtime;
        int finalI = i;
        (new Thread(() -> {
            try {
                // Waits 700 ms after the loop before changing state and sending the final frame.
                Thread.sleep(700L);
            } catch (InterruptedException e) {}
            // Only a sample still in Playing becomes Downloaded; a state set elsewhere, such as
            // NeedToDecryption, is kept.
            if (this.audio.getState() == MediaSampleState.Playing) {
                this.audio.setState(MediaSampleState.Downloaded);
            }
            // The position returns to the start only if every packet was taken and the duration
            // has passed. A stopped playback keeps its position, which the next run reads as skip.
            if (finalI >= audio.size() && (this.audio.getDuration().getTime() < System.currentTimeMillis() - finalPlayingStartRealtime)) {
                this.audio.setPlayPosition(0);
                this.audio.setPlayTimePosition(0L);
            }
            try {
                if (this.audio.getOnChange() != null) {
                    Platform.runLater(this.audio.getOnChange());
                }
            } catch (Exception ex) {ex.printStackTrace();}
            // A null frame under uniqueId, the id removed at the start of run, follows the last
            // real frame.
            audioEngine.addFrameToBuffer(uniqueId, null, uniqueId);
        })).start();
    }

    public void stopPlaying() throws InterruptedException {
        running = false;
        if (packet != null) {
            // Joins only once a packet has been taken, waiting for run to leave its loop.
            join();
        }
    }
    private int getUniqueId(int localId) {
        int uniqueId = uniqueIds.getOrDefault(localId, 0);
        // Only a cached id above 0 is returned. Any other value is recomputed, which gives the
        // same result.
        if (uniqueId > 0) {
            return uniqueId;
        }
        // Mirrors localId from the top of the int range, so localId 5 gives 2147483642. For
        // localId -1 the sum wraps to Integer.MIN_VALUE, which is 10000 or less, so -1 itself is
        // used.
        uniqueId = Integer.MAX_VALUE - localId;
        uniqueId = (uniqueId > MAX_RESERVED_ID) ? uniqueId : localId;
        uniqueIds.put(localId, uniqueId);
        return uniqueId;
    }

}
