/*
 * Voice audio engine built on Java Sound and native Opus. Captured microphone buffers, optionally
 * mixed with or replaced by file PCM held under fileLock, leave through sendMessage either to raw
 * stream consumers or to the audio consumer with the current target. Incoming Opus frames go, per
 * session id, to UniqueStreamPlayer threads, which reorder them by sequence number and write them
 * to the outputs that checkSelectedOutputDevice picks from AudioSettings. Notification files play
 * through Sound, one per OutputSoundType. start sets the started flag that sample playback needs;
 * prepareToStop and stop tear down capture, players and sounds.
 */
package norvivex.modules.audio;

import club.minnced.opus.util.OpusLibrary;

import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.reactfx.util.TriConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;
import norvivex.modules.multimedia.data.AudioSet;
import norvivex.modules.multimedia.data.AudioSettings;
import norvivex.modules.multimedia.data.OutputSoundType;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;
import norvivex.modules.multimedia.encryption.EncryptionProvider;

import tomp2p.opuswrapper.Opus;

public class JavaAudioEngine implements AudioEngine, Runnable {
    protected static final Logger LOGGER = LoggerFactory.getLogger(JavaAudioEngine.class.getName());

    // RECORDING
    public static final int
            OPUS_FRAME_SIZE = 2880;
    /**
     * Frame length in milliseconds: a player sleeps this minus 15, i.e. 45 ms, after writing a
     * frame, and the jitter reset gap in putFrame is measured in multiples of it.
     */
    public static final int
            OPUS_FRAME_TIME_AMOUNT = 60;

    /**
     * Channel count for FORMAT and for every per-session decoder; FORMAT's frame size, and so the
     * monitor's byte count per chunk, follows from it.
     */
    public static final int
            // Set to 1 for mono.
            OPUS_CHANNEL_COUNT = 1;
    /**
     * Milliseconds a player keeps looping with an empty frame buffer, counted from its last
     * written or received frame, before it marks itself finished and exits.
     */
    private static final int AUDIO_THREAD_INACTIVE_LIVING = 1000;

    /**
     * Capacity of the decodeBuffer that each player allocates for itself and clears on dispose.
     */
    private static final int BUFFER_SIZE = 4190208;

    /**
     * Read when a player's decoder is created, so a change reaches only players created
     * afterwards.
     */
    public static volatile int OPUS_SAMPLE_RATE = 48000;
    public static volatile int OPUS_FEC = 1;
    public static volatile int OPUS_VBR = 1;
    public static volatile int OPUS_BITRATE = 10000;
    public static volatile int OPUS_PACKETLOSS = 10000;
    public static volatile int OPUS_COMPLEXITY = -1;
    /**
     * Jitter thresholds used by putFrame: playback starts once JITTER_BUFFER_1 + JITTER_BUFFER_2/2
     * = 6 + 4 = 10 frames are buffered, and a player that has not started drops its buffer after a
     * (JITTER_BUFFER_2 + JITTER_BUFFER_2/2) * 60 = 720 ms gap between frames.
     */
    public static volatile int JITTER_BUFFER_1 = 6;
    public static volatile int JITTER_BUFFER_2 = 8;

    /** Extra log lines about devices, captures, players and file mixing (debug mode). */
    private static volatile boolean diagnosticLogging = false;

    static {
        try {
            // Loads the native Opus library from the jar once per class; a failure is printed and
            // class loading continues.
            OpusLibrary.loadFromJar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built once at class initialisation from the sample rate and channel count of that moment:
     * 16-bit signed little-endian, which is the byte order that decode, readPcm and mixFileInto
     * produce and expect.
     */
    public static AudioFormat FORMAT = new AudioFormat(OPUS_SAMPLE_RATE, 16, OPUS_CHANNEL_COUNT, true, false);
    /**
     * Session ids whose incoming frames are dropped in addFrameToBuffer before any player is
     * created for them.
     */
    private CopyOnWriteArraySet<Integer> localMuted = new CopyOnWriteArraySet();

    private long sessionId = -1;

    /**
     * Outgoing sequence counter: startRecording resets it to 0, so the first incrementAndGetSeq
     * afterwards returns 1; switchInputDevice leaves it running.
     */
    private long sequenceId = -1;

    /**
     * Receives outgoing buffers when not in stream-only mode, together with the current target and
     * the onlyStream flag.
     */
    private TriConsumer<byte[], Integer, Boolean> audioConsumer;
    /**
     * Current sample player; killThread stops it and playSample(MediaSample) replaces it.
     */
    private PlayTimeOrientedThread mPlay;
    /**
     * One player per remote session id; an entry leaves the map when its player ends, on
     * removeBuffer, on killThread, or when its channel moves to another device.
     */
    private final Map<Integer, UniqueStreamPlayer> audioStreams = new ConcurrentHashMap<>();
    private volatile Mixer.Info inputDevice;
    /**
     * Keyed by the listener itself, so adding the same listener twice keeps one entry.
     */
    private final Map<Object, AudioRecordingListener> mListeners = new ConcurrentHashMap<>();
    /**
     * Fed on the capture thread by sendMessage while onlyStream is set.
     */
    private final List<Consumer<byte[]>> rowStreamConsumers = new CopyOnWriteArrayList<>();
    /**
     * At most one Sound per output type; playSample(String, ...) removes and stops the previous
     * Sound of a type before putting in the new one.
     */
    private final Map<OutputSoundType, Sound> activePlayers = new HashMap<>();
    private volatile boolean started;
    /**
     * Target passed to audioConsumer with each buffer, and compared by startStream when a stream
     * stops.
     */
    private volatile int target;
    /**
     * Switches sendMessage to the raw stream consumers; startRecordingManaged does nothing while
     * it is set.
     */
    private volatile boolean onlyStream;
    /**
     * Running capture thread, or null; it is replaced rather than restarted when the input device
     * changes.
     */
    private volatile JavaOpusGrabber captureThread;
    private EncryptionProvider ENCRYPTION_PROVIDER;

    // FILE MIXING
    private final Object fileLock = new Object();
    /** PCM of the file being transmitted, or null when no file is mixed in. */
    private byte[] filePcm;
    /** Byte offset in filePcm of the next sample to transmit. */
    private int filePos;
    /** When set, the microphone samples are left out and only the file is transmitted. */
    private boolean fileOnly;
    /**
     * Whether a freshly loaded file is also played locally; read only when startFileMonitor runs.
     */
    private volatile boolean fileLoopback;
    /**
     * Delay before local file playback starts; it is read when the monitor starts, so a change
     * applies to the next loaded file.
     */
    private volatile long fileLoopbackDelayMs;
    /**
     * Local playback thread of the current file, or null; stopFileMonitor swaps it to null before
     * interrupting it.
     */
    private volatile Thread fileMonitor;

    public static void setDiagnosticLogging(boolean enabled) {
        diagnosticLogging = enabled;
        LOGGER.info("Audio diagnostic logging {}", enabled ? "enabled" : "disabled");
    }

    /**
     * Takes SLF4J placeholders; the message is logged only while diagnostic logging is on.
     */
    private static void diag(String format, Object... args) {
        if (diagnosticLogging) {
            LOGGER.info("[audio] " + format, args);
        }
    }

    /**
     * Device settings, created empty on first use unless setAudioDevices supplied them, so the
     * selection methods never see null.
     */
    private AudioSettings audioDevicesList;

    private AudioSettings getAudioDevicesList() {
        if (audioDevicesList == null) {
            audioDevicesList = new AudioSettings();
        }
        return audioDevicesList;
    }

    /**
     * Routes one captured buffer. In stream-only mode every raw consumer gets it on the calling
     * thread; otherwise each buffer goes to audioConsumer on its own new thread, so the capture
     * loop does not wait for it. With neither route set, the buffer is dropped.
     */
    public void sendMessage(byte[] buffer) {
        if (onlyStream) {
            rowStreamConsumers.forEach(consumer -> consumer.accept(buffer));
        } else if (audioConsumer != null) {
            new Thread(() -> audioConsumer.accept(buffer, target, onlyStream)).start();
        }
    }

    @Override
    public Thread start() {
        // Daemon, so the keep-alive loop does not hold the JVM open; started is set before the
        // thread runs, so run does not exit at once.
        Thread thread = new Thread(this, "VoiceJAudio");
        thread.setDaemon(true);
        started = true;
        thread.start();
        return thread;
    }

    @Override
    public void run() {
        // Keeps the engine thread alive until prepareToStop clears started. An interrupt that
        // lands during sleep is caught and its flag cleared, so only an interrupt seen by
        // Thread.interrupted ends the loop early. Shutdown then runs prepareToStop and stop on
        // this thread.
        while (started && !Thread.interrupted()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        prepareToStop();
        stop();
    }

    @Override
    public void prepareToStop() {
        // Clearing started first makes playSample and playSampleInLoop refuse new playback while
        // capture and players are torn down.
        started = false;
        if (captureThread != null) {
            captureThread.interrupt();
            captureThread = null;
        }
        killThread();
    }

    @Override
    public void stop() {
        if (captureThread != null) {
            captureThread.interrupt();
            captureThread = null;
        }
        stopAllSounds();
    }

    private void stopAllSounds() {
        // Iterates a copy and swallows each failure, so one broken Sound does not keep the others
        // open; the map is cleared afterwards either way.
        ArrayList<Sound> stopping = new ArrayList<>(activePlayers.values());
        for (Sound player : stopping) {
            try {
                player.close();
            } catch (Throwable ignore) {
            }
        }
        activePlayers.clear();
    }

    @Override
    public synchronized void startRecording(boolean start, int target) {
        diag("startRecording start={} target={}", start, target);
        // Stopping interrupts the grabber and drops the field at once, without waiting for the
        // thread to end.
        if (!start) {
            if (captureThread != null) {
                captureThread.interrupt();
                captureThread = null;
            }
            // A file belongs to the transmission it was mixed into.
            stopFileMixing();
            return;
        }
        // The counter and target are reset even when capture is already running, so a new start
        // with a different target reuses the same grabber with fresh numbering.
        sequenceId = 0;
        this.target = target;
        if (captureThread != null && captureThread.isAlive() && !captureThread.isInterrupted()) {
            return;
        }
        // Resolves the input device anew on every start; when none is found, nothing is captured
        // and no error is raised.
        checkSelectedInputDevice();
        if (inputDevice != null) {
            try {
                LOGGER.warn("There's starting of audio grabbing on device: '" + this + " " + inputDevice.getName() + "' , " + inputDevice.getDescription());
                // The grabber gets sendMessage for output and mixFileInto as its hook for file
                // audio.
                captureThread = new JavaOpusGrabber(inputDevice, FORMAT, this::sendMessage, this::mixFileInto);
                captureThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void addFrameToBuffer(int sessionId, byte[] frame, int seq) {
        addFrameToBuffer(sessionId, frame, seq, null, null, null);
    }

    @Override
    public void addFrameToBuffer(int sessionId, byte[] frame, int seq, String deviceName, Integer volume, Integer chnId) {
        // A null frame is a stop signal: playSample(null) runs killThread, which ends every remote
        // player and the sample player, and starts nothing.
        if (frame == null) {
            playSample(null);
            return;
        }
        if (localMuted.contains(sessionId)) {
            return;
        }
        addFrameToBufferOne(sessionId, frame, seq, deviceName, volume, chnId);
    }

    public void addFrameToBufferOne(int sessionId, byte[] frame, int seq, String deviceName, Integer volume, Integer chnId) {
        // Reuses the session's player unless it has finished; a finished or missing one is
        // replaced. Channel device settings apply only when the player is created, so later calls
        // for the same session cannot move it to another device.
        UniqueStreamPlayer uniqueStreamPlayer = audioStreams.get(sessionId);
        if (uniqueStreamPlayer == null || uniqueStreamPlayer.finished) {
            uniqueStreamPlayer = new UniqueStreamPlayer();
            if (deviceName != null) {
                uniqueStreamPlayer.setChannelSoundSetting(deviceName, volume, chnId);
            }
            audioStreams.put(sessionId, uniqueStreamPlayer);
        }
        uniqueStreamPlayer.putFrame(frame, seq);
    }

    @Override
    public void removeBuffer(int userId) {
        // Interrupting the removed player ends its loop; its finally block closes its lines and
        // its decoder is then disposed.
        UniqueStreamPlayer uniqueStreamPlayer = audioStreams.remove(userId);
        if (uniqueStreamPlayer != null) {
            uniqueStreamPlayer.interrupt();
        }
    }

    @Override
    public void setAudioConsumer(TriConsumer<byte[], Integer, Boolean> audioConsumer) {
        this.audioConsumer = audioConsumer;
    }

    @Override
    public void setSessionId(int session) {
        sessionId = session;
    }

    @Override
    public void setLocalMuted(int sessionId, boolean mute) {
        if (mute) {
            localMuted.add(sessionId);
        } else {
            localMuted.remove(sessionId);
        }
    }

    @Override
    public boolean isLocalMuted(int session) {
        return localMuted.contains(session);
    }

    @Override
    public void setSessionId(long session) {
        sessionId = session;
    }

    @Override
    public void playSampleInLoop(String file, boolean loop, OutputSoundType type) {
        // Requests made before start, or after prepareToStop, are ignored.
        if (started) {
            playSample(file, loop, type);
        }
    }

    @Override
    public void playSampleInLoop(String file, boolean loop) {
        if (started) {
            playSample(file, loop, OutputSoundType.OtherNotificationsType);
        }
    }

    @Override
    public void playSample(MediaSample audio) {
        // Every remote player and the previous sample are stopped first, even when the new sample
        // is rejected below.
        killThread();
        if (started && audio != null && audio.getAudio() != null && audio.getState().equals(MediaSampleState.Playing)) {
            mPlay = new PlayTimeOrientedThread(audio, this, -1, ENCRYPTION_PROVIDER);
            mPlay.start();
        }
    }

    @Override
    public void startRecordingManaged(boolean start, int target) {
        // Ignored in stream-only mode; otherwise listeners hear of the change before capture
        // starts or stops.
        if (onlyStream) {
            return;
        }
        this.target = target;
        for (AudioRecordingListener rl : mListeners.values()) {
            rl.onRecordingChanged(start, target);
        }
        startRecording(start, target);
    }

    @Override
    public void addListener(AudioRecordingListener listener) {
        if (listener == null) {
            throw new NullPointerException("Cannot add null listener");
        }
        mListeners.put(listener, listener);
    }

    @Override
    public void removeListener(AudioRecordingListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void removeStreamConsumer(Consumer<byte[]> streamConsumer) {
        rowStreamConsumers.remove(streamConsumer);
    }

    @Override
    public void addStreamConsumer(Consumer<byte[]> streamConsumer) {
        rowStreamConsumers.add(streamConsumer);
    }

    @Override
    public long incrementAndGetSeq() {
        return ++sequenceId;
    }

    @Override
    public void startStream(boolean start, int target) {
        // Starting always applies; stopping applies only to the current target, so a stop for
        // another target leaves the stream running. The flag is set before startRecording, so the
        // first buffers already go to the raw consumers.
        if (start || target == this.target) {
            onlyStream = start;
            startRecording(start, target);
        }
    }

    private void killThread() {
        // Interrupts every player and then clears the map; the interrupted players also try to
        // remove themselves, which finds nothing once the map is cleared.
        for (UniqueStreamPlayer stream : audioStreams.values()) {
            stream.interrupt();
        }
        for (UniqueStreamPlayer stream : audioStreams.values()) {
            stream.interrupt();
        }
        audioStreams.clear();
        if (mPlay == null) {
            return;
        }
        try {
            // stopPlaying may be interrupted; the error is logged and mPlay is dropped regardless.
            mPlay.stopPlaying();
        } catch (InterruptedException e) {
            LOGGER.error(ExceptionUtils.buildStackTrace(e));
        }
        mPlay = null;
    }

    private void playSample(String file, boolean loop, OutputSoundType type) {
        // A null type closes every notification sound.
        if (type == null) {
            stopAllSounds();
            return;
        }
        // The old Sound for the type is removed before the new one is built, so a null file simply
        // stops that type.
        Sound monoPlayer = activePlayers.remove(type);
        if (monoPlayer != null && monoPlayer.isPlaying()) {
            monoPlayer.stop();
        }
        if (file == null) {
            return;
        }
        // Builds one clip per selected output; a Sound that gets no clips releases itself, and
        // play then does nothing.
        monoPlayer = new Sound(new File(file), checkSelectedOutputDevice(type, null), loop);
        activePlayers.put(type, monoPlayer);
        monoPlayer.play();
    }

    public static String fixCharsetOfDeviceName (String input){
        //read and possibly fix charset of devname
        String name;
        try {
            // Reinterprets the name's bytes as ISO-8859-1 under the default charset: a name whose
            // UTF-8 bytes were read as Latin-1 characters comes back intact when the default
            // charset is UTF-8. Any failure keeps the input unchanged.
            name = new String(input.getBytes(StandardCharsets.ISO_8859_1), Charset.defaultCharset());
        }catch (Exception e){
            name = input;
        }
        return name;
    }

    /**
     * Returns the output mixers for a sound type, each with its volume level. Preference: mixers
     * named exactly deviceName, at 100; else, with no AudioSet entries for the type, the fallback
     * device at 90; else each entry's device, where "Default sound output" stands for the
     * settings' default output, and an entry whose isOn is true is left out and counts as muted.
     * If nothing matched and nothing was muted, the fallback device is used at 90; when muted, an
     * empty map means no line plays.
     */
    private HashMap<Mixer.Info, Double> checkSelectedOutputDevice(OutputSoundType type, String deviceName) {
        HashMap<Mixer.Info, Double> list = new HashMap<>();
        Mixer.Info[] infoArray = AudioSystem.getMixerInfo();
        Mixer.Info defDevice = null;
        // Fallback device: the first mixer whose first source line is a SourceDataLine; mixers
        // that throw are skipped.
        for (Mixer.Info info : infoArray) {
            try {
                Mixer m = AudioSystem.getMixer(info);
                Line.Info[] lineInfos = m.getSourceLineInfo();
                if (lineInfos.length < 1 || !lineInfos[0].getLineClass().equals(SourceDataLine.class)) {
                    continue;
                }
                defDevice = info;
                break;
            } catch (Exception ignore) {
            }
        }
        List<AudioSet> listSet = getAudioDevicesList().getDevicesListOfType().getOrDefault(type, new ArrayList<>());
        boolean muted = false;

        // Several mixers may share a name; all of them are taken at volume 100.
        if (deviceName != null) {
            for (Mixer.Info info : infoArray) {
                Mixer m = AudioSystem.getMixer(info);
                Line.Info[] lineInfos = m.getSourceLineInfo();
                if (lineInfos.length < 1 || !lineInfos[0].getLineClass().equals(SourceDataLine.class)) {
                    continue;
                }
                String name = info.getName();
                if (name.equals(deviceName)) {
                    list.put(info, 100D);
                }
            }

            if (!list.isEmpty()) return list;
        }

        if (listSet.isEmpty()) {
            try {
                if (defDevice != null) {
                    list.put(defDevice, 90D);
                }
            } catch (Exception e) {
                LOGGER.error("Don't find audio devices");
            }
            return list;
        }


        for (AudioSet set : listSet) {
            if (set.getDeviceName().equals("Default sound output")) {

                for (Mixer.Info info : infoArray) {
                    try {
                        Mixer m = AudioSystem.getMixer(info);
                        Line.Info[] lineInfos = m.getSourceLineInfo();
                        if (lineInfos.length < 1 || !lineInfos[0].getLineClass().equals(SourceDataLine.class)) {
                            continue;
                        }
                        String name = info.getName();
                        if (name.equals(getAudioDevicesList().getDefaultOutput())) {
                            if (set.isOn()) {
                                muted = true;
                            } else {
                                list.put(info, set.getVolumeLevel());
                            }

                        }

                    } catch (Exception e) {
                        LOGGER.warn(e.getMessage());
                    }
                }

            } else {
                for (Mixer.Info info : infoArray) {
                    try {
                        Mixer m = AudioSystem.getMixer(info);
                        Line.Info[] lineInfos = m.getSourceLineInfo();
                        if (lineInfos.length < 1 || !lineInfos[0].getLineClass().equals(SourceDataLine.class)) {
                            continue;
                        }
                        String name = info.getName();
                        if (name.equals(set.getDeviceName())) {
                            if (set.isOn()) {
                                muted = true;
                            } else {
                                list.put(info, set.getVolumeLevel());
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.warn(e.getMessage());
                    }
                }
            }
        }
        if (list.isEmpty() && !muted) {
            try {
                if (defDevice != null) {
                    list.put(defDevice, 90D);
                }
            } catch (Exception e) {
                LOGGER.error("Don't find audio devices");
            }
        }
        return list;
    }

    private void checkSelectedInputDevice() {
        checkSelectedInputDevice(null);
    }

    private void checkSelectedInputDevice(String microphone) {
        // Cleared first, so a failed lookup leaves null, which startRecording and
        // switchInputDevice treat as no capture.
        inputDevice = null;
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            try {
                Mixer m = AudioSystem.getMixer(info);
                Line.Info[] lineInfos = m.getTargetLineInfo();
                // Only mixers whose first target line is a TargetDataLine count, and the name must
                // equal the settings' default input exactly.
                if (lineInfos.length < 1 || !lineInfos[0].getLineClass().equals(TargetDataLine.class)) {
                    continue;
                }
                String name = info.getName();
                if (!name.equals(getAudioDevicesList().getDefaultInput())) {
                    continue;
                }
                inputDevice = info;
                return;
            } catch (Exception e) {
                LOGGER.warn(e.getMessage());
            }
        }

        //nope? take first one with 'Capture' in description...
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (info.getDescription().contains("Capture")) {
                inputDevice = info;
                return;
            }
        }

    }

    @Override
    public void onHotVoiceVolumeChange(String deviceName, Double newVolume) {
        // Queues the volume on every started player; each player applies it in its loop to the
        // lines whose device name matches, then clears it.
        audioStreams.forEach((key, stream) -> {
            if (stream.isStarted()) {
                stream.changeVolumeDevice(new DeviceEntry<>(deviceName, newVolume, null));
            }
        });
    }

    @Override
    public void onHotChannelSoundChange(String deviceName, Double newVolume, String oldDeviceName, Integer channelId) {
        // Runs on a virtual thread, so the caller does not wait on the walk over the map.
        Thread.startVirtualThread(() -> {
            List<Integer> staleKeys = new ArrayList<>();
            // Two null names count as the same device.
            boolean sameDevice = (deviceName != null && deviceName.equals(oldDeviceName)) || (deviceName == null && oldDeviceName == null);

            audioStreams.forEach((key, stream) -> {
                // Players in the channel keep their lines and only take the new volume when the
                // device is unchanged. Otherwise they are removed from the map without being
                // interrupted, so the session's next frame creates a new player, while the old one
                // plays out its buffer, goes idle and closes its lines.
                if (stream.isStarted() && stream.channelId != null && stream.channelId.equals(channelId)) {
                    if (sameDevice) {
                        stream.changeVolumeDevice(new DeviceEntry<>(deviceName, newVolume, null));
                    } else {
                        staleKeys.add(key);
                    }
                }
            });
            staleKeys.forEach(audioStreams::remove);
        });
    }


    /**
     * Per-session playback thread: putFrame decodes incoming Opus packets into a map keyed by
     * sequence number, and run, once started, writes the lowest-numbered frame to every output
     * line, paced by sleeping and by the first line's fill level.
     */
    class UniqueStreamPlayer extends Thread {
        /**
         * Decoded PCM keyed by sequence number; frames are written in ascending key order, so
         * reordered packets play in order if they arrive before their turn.
         */
        private final Map<Integer, byte[]> frameBuffer = new ConcurrentHashMap<>();
        private final ByteBuffer decodeBuffer = ByteBuffer.allocate(BUFFER_SIZE);
        private IntBuffer error = IntBuffer.allocate(1);
        /**
         * Each player owns one native decoder; allDispose destroys it after run ends.
         */
        private final PointerByReference opusDecoder = Opus.INSTANCE.opus_decoder_create(OPUS_SAMPLE_RATE, OPUS_CHANNEL_COUNT, error);
        /**
         * Set by run, not by start, so putFrame counts the player as waiting until its thread
         * actually runs.
         */
        private volatile boolean started = false;
        private volatile boolean finished;
        private volatile long lastplayTime = System.currentTimeMillis();
        private volatile int lastSequenceNumber = -1;
        private String deviceName = null;
        private double volume = 90D;
        private Integer channelId = null;
        /**
         * Set when the device of one of the lines disappears; the loop then breaks and the player
         * ends.
         */
        private boolean channelHotChange = false;
        /**
         * Pending volume change from the hot-change callbacks, keyed by device name and applied on
         * the next loop pass.
         */
        private DeviceEntry<String, Double> needHotChangeVolume = null;
        @Override
        public void interrupt() {
            super.interrupt();
        }

        public boolean isStarted() {
            return started;
        }

        /**
         * Decodes one packet under the decoder lock into at most OPUS_FRAME_SIZE samples and
         * returns them as little-endian bytes, e.g. sample 0x1234 becomes bytes 0x34, 0x12; a
         * negative Opus result yields null.
         */
        protected byte[] decode(byte[] packetData) {
            byte[] resultBuffer = null;
            synchronized (opusDecoder) {
                ShortBuffer decoded_data = ShortBuffer.allocate(4096);
                int result = Opus.INSTANCE.opus_decode(opusDecoder, packetData, packetData.length, decoded_data, OPUS_FRAME_SIZE, 0);
                if (result < 0) {
                    return null;
                }
                resultBuffer = new byte[result * Short.BYTES];
                for (int i = 0, r = 0; i < result; i++, r += 2) {
                    short i1 = decoded_data.get(i);
                    resultBuffer[r + 1] = (byte) (i1 >> 8);
                    resultBuffer[r + 0] = (byte) (i1);
                }
            }
            return resultBuffer;
        }

        /**
         * Synchronized per player. A packet repeating the previous sequence number is ignored.
         * Before playback, the player starts once the buffer already holds 10 frames (the new
         * frame is counted on the next call), and a gap of over 720 ms since the previous frame
         * drops what was buffered. Frames that fail to decode are not stored, but their number
         * still counts as the last one.
         */
        public synchronized void putFrame(byte[] frame, int sequenceNumber) {
            if (sequenceNumber == lastSequenceNumber) {
                return;
            }
            lastSequenceNumber = sequenceNumber;
            if(started){
                lastplayTime = System.currentTimeMillis();
            }
            else{
                if(!this.isAlive() && !finished && !started && frameBuffer.size() >= (JITTER_BUFFER_1 + JITTER_BUFFER_2/2)){
                    start();
                }
                else{
                    if(System.currentTimeMillis() - lastplayTime > (JITTER_BUFFER_2 + JITTER_BUFFER_2/2) * OPUS_FRAME_TIME_AMOUNT){
                        frameBuffer.clear();
                    }
                    lastplayTime = System.currentTimeMillis();
                }
            }
            if (frame != null) {
                frame = decode(frame);
                if (frame != null) {
                    frameBuffer.put(sequenceNumber, frame);
                }
            }
        }

        /**
         * Maps x in 0..1 onto the gain control as (|min| + |max|) * x + min; with a range of -80
         * to 6 dB, x = 0.5 gives -37.
         */
        public void setVolume(float x, FloatControl volumeControl) {
            if (x < 0)
                x = 0;
            if (x > 1)
                x = 1;
            float min = volumeControl.getMinimum();
            float max = volumeControl.getMaximum();
            float delta = Math.abs(min) + Math.abs(max);
            volumeControl.setValue(delta * x + min);
        }
@Override
        public void run() {
            // Output lines are chosen once, when the thread starts; a per-channel device name
            // overrides the device list, and its stored volume is used instead of the list's.
            started = true;
            List<DeviceEntry<SourceDataLine, Double>> lines = new ArrayList<>();
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, FORMAT);
            try {
                for (Map.Entry<Mixer.Info, Double> i : checkSelectedOutputDevice(OutputSoundType.VoiceType, deviceName).entrySet()) {
                    try {
                        SourceDataLine temp = (SourceDataLine) AudioSystem.getMixer(i.getKey()).getLine(info);
                        lines.add(new DeviceEntry<>(temp, deviceName == null ? i.getValue() : volume, i.getKey().getName()));
                    } catch (Exception e) {
                        LOGGER.warn(e.getMessage());
                    }
                }
                diag("voice player started: device='{}' channel={} lines={}", deviceName, channelId, lines.size());
                if (!lines.isEmpty()) {

                    // Each pass refreshes the mixer list, closes lines whose device vanished and
                    // flags a hot change so that the next pass ends the player, opens lines
                    // lazily, and applies a pending volume.
                    while (!isInterrupted()) {

                            Mixer.Info[] infoArray = AudioSystem.getMixerInfo();
                            if(channelHotChange){
                                break;
                            }
                            for (DeviceEntry<SourceDataLine, Double> line : lines) {
                                long t = Arrays.stream(infoArray).filter(inf -> inf.getName().equals(line.getNameDevice())).count();
                                if (t < 1) {
                                    line.getKey().drain();
                                    line.getKey().close();
                                    channelHotChange = true;
                                    continue;
                                }
                                if (!line.getKey().isOpen() || !line.getKey().isActive()) {
                                    line.getKey().open(FORMAT);
                                    line.getKey().start();
                                    // Stored volume plus 10, divided by 100: 90 gives 1.0, the top
                                    // of the control's range, and 100 gives 1.1, which is clamped
                                    // to 1.
                                    setVolume((line.getValue().floatValue() + 10F) / 100F, (FloatControl) line.getKey().getControl(FloatControl.Type.MASTER_GAIN));
                                }
                                if (needHotChangeVolume != null && needHotChangeVolume.getKey().equals(line.getNameDevice())) {
                                    setVolume((needHotChangeVolume.getValue().floatValue() + 10F) / 100F, (FloatControl) line.getKey().getControl(FloatControl.Type.MASTER_GAIN));
                                }
                            }
                            // Cleared after the pass, even if no line matched the device name.
                            needHotChangeVolume = null;

                        if (!frameBuffer.isEmpty()) {
                            // Picks the lowest sequence number in the buffer, so playback follows
                            // packet order, not arrival order.
                            int min = Integer.MAX_VALUE;
                            byte[] buf = null;
                            for (Map.Entry<Integer, byte[]> integerEntry : frameBuffer.entrySet()) {
                                if (integerEntry.getKey() < min) {
                                    min = integerEntry.getKey();
                                    buf = integerEntry.getValue();
                                }
                            }
                            // Bytes still queued in the first line, in units of this frame's
                            // length: with a 5760-byte frame, more than about 1037 queued bytes
                            // makes the loop wait 3 ms and try again instead of writing.
                            double timeInbuffer = ((double)(lines.get(0).getKey().getBufferSize()-lines.get(0).getKey().available())/buf.length);
                            if(buf == null || timeInbuffer > 0.18d){
                                sleep(3);
                            }
                            else {
                                frameBuffer.remove(min);
                                for (DeviceEntry<SourceDataLine, Double> line : lines) {
                                    line.getKey().write(buf, 0, buf.length);
                                }
                                // Sleeps 45 ms per 60 ms frame, so the loop runs ahead of playback
                                // and the fill check above holds back further writes.
                                sleep(OPUS_FRAME_TIME_AMOUNT - 15);
                                lastplayTime = System.currentTimeMillis();
                            }
                        } else {
                            // With nothing buffered for more than AUDIO_THREAD_INACTIVE_LIVING ms
                            // since the last frame, the player marks itself finished, so the next
                            // frame for its session builds a new player.
                            if (System.currentTimeMillis() > lastplayTime + AUDIO_THREAD_INACTIVE_LIVING) {
                                finished = true;
                                break;
                            }
                            sleep(5);
                        }
                    }
                }
            } catch (InterruptedException e) {
                LOGGER.warn(e.getMessage());
            } catch (Exception e) {
                LOGGER.warn(e.getMessage());
            } finally {
                // finished is set on every exit path, and every line is drained and closed; close
                // errors are ignored.
                finished = true;
                try {
                    for (DeviceEntry<SourceDataLine, Double> line : lines) {
                        if (line.getKey() == null) continue;
                        line.getKey().drain();
                        line.getKey().close();
                    }
                } catch (Exception e) {
                }
            }
            // Removes the map entry only if it still points at this player, found by identity, so
            // a newer player for the same session is left alone.
            Integer k = null;
            for (Map.Entry<Integer, UniqueStreamPlayer> entry : audioStreams.entrySet()) {
                if (entry.getValue() != this) continue;
                k = entry.getKey();
                break;
            }
            if (k != null) {
                audioStreams.remove(k);
            }
            allDispose();
        }

        /**
         * Takes the decoder lock so a decode in progress completes first, holds it for 300 ms,
         * then destroys the native decoder and clears the buffers, all on a separate thread so run
         * returns at once.
         */
        private void allDispose() {
            new Thread(() -> {
                synchronized (opusDecoder) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ignore) {
                    }
                }
                Opus.INSTANCE.opus_decoder_destroy(opusDecoder);
                decodeBuffer.clear();
                frameBuffer.clear();
            }).start();
        }

        public void changeVolumeDevice(DeviceEntry<String, Double> stringDoubleDeviceEntry) {
            needHotChangeVolume = stringDoubleDeviceEntry;
        }

        /**
         * run reads the device name and volume only when it begins, so these take effect only if
         * set before the thread starts.
         */
        public void setChannelSoundSetting(String deviceName, Integer volume, Integer chnId) {
            this.deviceName = deviceName;
            this.volume = volume;
            channelId = chnId;
        }
    }

    /**
     * Notification player: one Clip per output mixer, all opened from the same file and started
     * and stopped together; a Listener closes the Sound when a clip stops without looping, or
     * restarts it when looping.
     */
    class Sound implements AutoCloseable {
        private boolean released = false;
        private List<AudioInputStream> stream = new ArrayList<>();
        private List<Clip> clip = new ArrayList<>();
        private FloatControl volumeControl = null;
        private boolean playing = false;
        private volatile boolean loop;

        /**
         * A mixer that fails is printed and skipped; the volume level is divided by 100, so 90
         * gives 0.9. released becomes true only when at least one clip opened; otherwise the
         * streams opened so far are closed at once.
         */
        public Sound(File f, HashMap<Mixer.Info, Double> devInfo, boolean loop) {
            this.loop = loop;
            devInfo.forEach((info, aDouble) -> {
                try {
                    AudioInputStream stream = AudioSystem.getAudioInputStream(f);
                    this.stream.add(stream);
                    Clip c = AudioSystem.getClip(info);
                    c.open(stream);
                    c.addLineListener(new Listener());
                    // Holds the control of the clip being set up; after construction it belongs to
                    // the last opened clip, and getVolume reads it.
                    volumeControl = (FloatControl) c.getControl(FloatControl.Type.MASTER_GAIN);
                    setVolume(aDouble.floatValue() / 100f);
                    clip.add(c);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            });
            if (clip.isEmpty()) {
                released = false;
                close();
            } else {
                released = true;
            }

        }

        public boolean isReleased() {
            return released;
        }

        public boolean isPlaying() {
            return playing;
        }

        /**
         * breakOld restarts every clip from frame 0 even mid-play; without it, a Sound already
         * playing is left alone.
         */
        public void play(boolean breakOld) {
            if (!released) {
                return;
            }
            if (breakOld) {
                clip.forEach(c -> {
                    c.stop();
                    c.setFramePosition(0);
                    c.start();
                });
                playing = true;
            } else {
                if (!isPlaying()) {
                    clip.forEach(c -> {
                        c.setFramePosition(0);
                        c.start();
                    });
                    playing = true;
                }
            }
        }

        public void play() {
            play(true);
        }

        public void stop() {
            // Looping is turned off first, so the STOP event that follows closes the Sound instead
            // of restarting it.
            loop = false;
            if (clip == null || !playing) return;
            clip.forEach(c -> {
                if (c.isActive()) {
                    c.stop();
                }
            });

        }

        @Override
        public void close() {
            if (clip != null) {
                clip.forEach(c -> {
                    if (c.isOpen()) {
                        c.close();
                    }
                });
            }
            if (stream != null) {
                try {
                    for (AudioInputStream s : stream) {
                        s.close();
                    }
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
        }

        public float getVolume() {
            float v = volumeControl.getValue();
            float min = volumeControl.getMinimum();
            float max = volumeControl.getMaximum();
            // Position of the current gain within the control's range, from 0 at min to 1 at max.
            return (v - min) / (max - min);
        }

        public void setVolume(float x) {
            if (x < 0)
                x = 0;
            if (x > 1)
                x = 1;
            float min = volumeControl.getMinimum();
            float max = volumeControl.getMaximum();
            float delta = Math.abs(min) + Math.abs(max);
            volumeControl.setValue(delta * x + min);
        }

        private class Listener implements LineListener {
            @Override
            public void update(LineEvent ev) {
                // Each stopped clip raises its own STOP event, so with several outputs the close
                // or restart can run once per clip; close runs on a new thread, off the line's
                // event thread, and notify wakes any thread waiting on the clip list.
                if (ev.getType() == LineEvent.Type.STOP) {
                    if (!loop) {
                        playing = false;
                        synchronized (clip) {
                            clip.notify();
                        }
                        new Thread(Sound.this::close).start();
                    } else {
                        play(true);
                    }
                }
            }
        }
    }

    /**
     * Map.Entry carrying an extra device name; used with a line and its volume in the player, and
     * with a device name and volume for hot changes.
     */
    public class DeviceEntry<T, K> implements Map.Entry<T, K> {
        private String nameDevice;
        final private T key;
        private K value;

        public DeviceEntry(T key, K value, String nameDevice) {
            this.key = key;
            this.value = value;
            this.nameDevice = nameDevice;
        }

        @Override
        public T getKey() {
            return key;
        }

        @Override
        public K getValue() {
            return value;
        }

        @Override
        public K setValue(K value) {
            this.value = value;
            return null;
        }

        public String getNameDevice(){
            return nameDevice;
        }
    }

    @Override
    public void setEncryptionProvider(EncryptionProvider encryptionProvider) {
        ENCRYPTION_PROVIDER = encryptionProvider;
    }

    @Override
    public void setAudioDevices(AudioSettings audioDevices) {
        this.audioDevicesList = audioDevices;
    }

    @Override
    public boolean switchAudioDeviceToAlternate(String alternateOutPutFromSetting) {
        // The result compares the given name with the alternative output before the swap; then the
        // default and alternative inputs and outputs trade places. E.g. default output A,
        // alternative B, argument B: returns true, and afterwards the default is B and the
        // alternative A.
        boolean isSwitchToAlternate = Objects.equals(getAudioDevicesList().getAlternativeOutput(), alternateOutPutFromSetting);
        String tempInput = getAudioDevicesList().getDefaultInput();
        String tempOutput = getAudioDevicesList().getDefaultOutput();

        getAudioDevicesList().setDefaultInput(getAudioDevicesList().getAlternativeInput());
        getAudioDevicesList().setDefaultOutput(getAudioDevicesList().getAlternativeOutput());

        getAudioDevicesList().setAlternativeOutput(tempOutput);
        getAudioDevicesList().setAlternativeInput(tempInput);
        return isSwitchToAlternate;
    }

    @Override
    public synchronized void switchInputDevice(String deviceName) {
        // The new name is stored even when nothing is capturing, so the next startRecording picks
        // it up.
        getAudioDevicesList().setDefaultInput(deviceName);
        diag("switchInputDevice '{}', capturing={}", deviceName, isCapturing());
        if (!isCapturing()) {
            return;
        }
        // The running capture moves to the new device and keeps its target and sequence numbers.
        captureThread.interrupt();
        captureThread = null;
        // Resolution can fall back to a "Capture" mixer or find nothing, in which case capture
        // stays stopped.
        checkSelectedInputDevice();
        if (inputDevice != null) {
            LOGGER.warn("There's switching of audio grabbing to device: '" + inputDevice.getName() + "' , " + inputDevice.getDescription());
            captureThread = new JavaOpusGrabber(inputDevice, FORMAT, this::sendMessage, this::mixFileInto);
            captureThread.start();
        }
    }

    @Override
    public boolean isCapturing() {
        // Reads the volatile field once, so a concurrent reset to null cannot change it between
        // the checks.
        JavaOpusGrabber grabber = captureThread;
        return grabber != null && grabber.isAlive() && !grabber.isInterrupted();
    }

    @Override
    public void setFileAudioLoopback(boolean enabled, long delayMs) {
        fileLoopback = enabled;
        fileLoopbackDelayMs = delayMs;
    }

    @Override
    public void startFileMixing(byte[] audioFile) {
        // restart is true: the file loads from its start and the microphone stays in the mix.
        setFileMode(false, true, () -> AudioSystem.getAudioInputStream(new ByteArrayInputStream(audioFile)));
    }

    @Override
    public void startFileMixing(File audioFile) {
        setFileMode(false, true, () -> AudioSystem.getAudioInputStream(audioFile));
    }

    @Override
    public void switchToMixMode(byte[] audioFile) {
        // restart is false: a file already transmitting keeps its position and only the microphone
        // is mixed back in; a file is loaded only if none is active.
        setFileMode(false, false, () -> AudioSystem.getAudioInputStream(new ByteArrayInputStream(audioFile)));
    }

    @Override
    public void switchToMixMode(File audioFile) {
        setFileMode(false, false, () -> AudioSystem.getAudioInputStream(audioFile));
    }

    @Override
    public void switchToFileOnlyMode(byte[] audioFile) {
        // Leaves the microphone out; a file already transmitting keeps its position.
        setFileMode(true, false, () -> AudioSystem.getAudioInputStream(new ByteArrayInputStream(audioFile)));
    }

    @Override
    public void switchToFileOnlyMode(File audioFile) {
        setFileMode(true, false, () -> AudioSystem.getAudioInputStream(audioFile));
    }

    @Override
    public void stopFileMixing() {
        // Clearing both under the lock means the next captured buffer passes the microphone
        // through unchanged.
        synchronized (fileLock) {
            filePcm = null;
            fileOnly = false;
        }
        stopFileMonitor();
        diag("file mixing stopped");
    }

    /**
     * Sets the microphone on or off the transmission. The file is (re)loaded from its start when
     * restart is set or no file is transmitting; otherwise the current file keeps its position.
     */
    private void setFileMode(boolean onlyFile, boolean restart, Callable<AudioInputStream> source) {
        // The lock is released while the file is decoded, so the capture thread is not held up,
        // and the second block then installs the result. A failed load leaves the previous file,
        // or none, in place but still sets fileOnly, and file-only with no file transmits silence.
        boolean load;
        synchronized (fileLock) {
            load = restart || filePcm == null;
        }
        byte[] pcm = load ? readPcm(source) : null;
        synchronized (fileLock) {
            if (pcm != null) {
                filePcm = pcm;
                filePos = 0;
            }
            fileOnly = onlyFile;
        }
        diag("file mode: fileOnly={} loaded={} bytes={}", onlyFile, load, pcm == null ? -1 : pcm.length);
        // The local monitor restarts only when a new file was loaded.
        if (pcm != null) {
            startFileMonitor(pcm);
        }
    }

    /**
     * Decodes the audio to 16-bit signed little-endian samples. Sample rate and channel count are
     * kept, so anything but 48000 Hz mono plays at the wrong speed.
     */
    private static byte[] readPcm(Callable<AudioInputStream> source) {
        try (AudioInputStream in = source.call()) {
            AudioFormat format = in.getFormat();
            // Converts to 16-bit signed little-endian while keeping rate and channels; the whole
            // stream is read into memory.
            try (AudioInputStream pcm = AudioSystem.getAudioInputStream(new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false), in)) {
                return pcm.readAllBytes();
            }
        } catch (Exception e) {
            LOGGER.warn("Cannot read the audio file to transmit: " + e.getMessage());
            return null;
        }
    }

    /**
     * Runs on the capture thread for each captured buffer before it is encoded: adds the file's
     * next samples, clipped to 16 bits, or puts them in place of the microphone in file-only mode.
     * Past the file's end the file adds silence.
     */
    private void mixFileInto(byte[] pcm) {
        synchronized (fileLock) {
            // With no file and file-only off, the buffer goes out untouched.
            if (filePcm == null && !fileOnly) {
                return;
            }
            byte[] file = filePcm == null ? new byte[0] : filePcm;
            // Works on whole 16-bit samples; an odd last byte is left as is. The file position
            // moves only while file data remains, so past the end each file sample is 0.
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                int sample = 0;
                if (filePos + 1 < file.length) {
                    // Little-endian: the low byte is masked and the high byte is sign-extended by
                    // the shift.
                    sample = (short) ((file[filePos] & 0xFF) | (file[filePos + 1] << 8));
                    filePos += 2;
                }
                if (!fileOnly) {
                    sample += (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
                }
                // Clips the sum to 16 bits: a file sample of 20000 plus a microphone sample of
                // 20000 gives 40000, written as 32767.
                sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
                pcm[i] = (byte) sample;
                pcm[i + 1] = (byte) (sample >> 8);
            }
        }
    }

    /**
     * Local loopback: plays the file on the voice outputs after the loopback delay, so the user
     * hears what is transmitted.
     */
    private void startFileMonitor(byte[] pcm) {
        // Any previous monitor is stopped first, even when loopback is off.
        stopFileMonitor();
        if (!fileLoopback) {
            return;
        }
        // The delay is captured now, so a later setting change does not affect this run.
        long delayMs = fileLoopbackDelayMs;
        fileMonitor = Thread.startVirtualThread(() -> {
            List<SourceDataLine> lines = new ArrayList<>();
            try {
                // An interrupt during the delay ends the monitor before any line opens.
                Thread.sleep(delayMs);
                DataLine.Info info = new DataLine.Info(SourceDataLine.class, FORMAT);
                // Opens a line on each output chosen for voice; a failure on one ends the monitor,
                // and the lines opened so far are closed in finally.
                for (Mixer.Info output : checkSelectedOutputDevice(OutputSoundType.VoiceType, null).keySet()) {
                    SourceDataLine line = (SourceDataLine) AudioSystem.getMixer(output).getLine(info);
                    line.open(FORMAT);
                    line.start();
                    lines.add(line);
                }
                // 2880 samples times 2 bytes per mono 16-bit frame is 5760 bytes per write; write
                // blocks until the line takes the data, which paces the loop to playback speed.
                int frameBytes = OPUS_FRAME_SIZE * FORMAT.getFrameSize();
                for (int offset = 0; offset < pcm.length && !Thread.currentThread().isInterrupted(); offset += frameBytes) {
                    for (SourceDataLine line : lines) {
                        line.write(pcm, offset, Math.min(frameBytes, pcm.length - offset));
                    }
                }
                // Drains only on a normal end, so an interrupted monitor closes its lines without
                // waiting for queued audio.
                if (!Thread.currentThread().isInterrupted()) {
                    lines.forEach(SourceDataLine::drain);
                }
            } catch (InterruptedException ignore) {
            } catch (Exception e) {
                LOGGER.warn("Local playback of the transmitted file failed: " + e.getMessage());
            } finally {
                lines.forEach(SourceDataLine::close);
            }
        });
    }

    private void stopFileMonitor() {
        // The field is cleared before the interrupt, and the interrupted thread is not joined.
        Thread monitor = fileMonitor;
        fileMonitor = null;
        if (monitor != null) {
            monitor.interrupt();
        }
    }

    @Override
    public void setAudioDevice(String devNameInput, String devNameOutput) {

    }
}
