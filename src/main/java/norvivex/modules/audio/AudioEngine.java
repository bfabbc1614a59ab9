package norvivex.modules.audio;

import java.io.File;
import java.util.function.Consumer;

import org.reactfx.util.TriConsumer;

import norvivex.modules.multimedia.data.AudioSettings;
import norvivex.modules.multimedia.data.OutputSoundType;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.encryption.EncryptionProvider;

/**
 * Contract for audio capture, playback and streaming. DummyAudioEngine implements every method as
 * a no-op, so callers must not rely on any side effect happening.
 */
public interface AudioEngine {
    /**
     * Returns the engine's worker thread; whether it has already been started is up to the
     * implementation.
     */
    Thread start();
    void prepareToStop();
    void stop();
    void startRecordingManaged(boolean start, int target);

    void startRecording(boolean start, int target);
    /**
     * The second overload also carries the sender name, a volume and a channel id, any of which
     * may be null.
     */
    void addFrameToBuffer(int sessionId, byte[] frame, int index);
    void addFrameToBuffer(int sessionId, byte[] frame, int index, String userName, Integer volume, Integer chnId);
    void removeBuffer(int localId);
    void setAudioConsumer(TriConsumer<byte[], Integer, Boolean> audioConsumer);
    void setSessionId(int session);

    void setLocalMuted(int from, boolean mute);
    boolean isLocalMuted(int from);

    /**
     * Overloads setSessionId(int); a caller passing a long literal reaches this one.
     */
    void setSessionId(long session);
    void playSampleInLoop(String file, boolean loop);
    void playSampleInLoop(String file, boolean loop, OutputSoundType outputSoundType);
    void playSample(MediaSample audio);
    void addListener(AudioRecordingListener listener);
    void removeListener(AudioRecordingListener listener);

    void addStreamConsumer(Consumer<byte[]> streamConsumer);
    void removeStreamConsumer(Consumer<byte[]> streamConsumer);
    long incrementAndGetSeq();

    void startStream(boolean onOff, int voiceSessionId);
    void setAudioDevice(String inputDevs, String outputDevs);
    void setEncryptionProvider(EncryptionProvider encryptionProvider);
    void setAudioDevices(AudioSettings audioDevices);


    boolean switchAudioDeviceToAlternate(String alternate);
    void onHotVoiceVolumeChange(String name, Double volume);
    void onHotChannelSoundChange(String deviceName, Double volume, String oldDeviceName, Integer channelId);

    /**
     * Makes later captures use the named input device (null: the automatic choice). A running
     * capture moves to the new device at once.
     */
    void switchInputDevice(String deviceName);

    /** True while the microphone capture is running. */
    boolean isCapturing();

    /**
     * Whether a file started by the file-mixing calls is also played locally on the voice output,
     * delayed by delayMs.
     */
    void setFileAudioLoopback(boolean enabled, long delayMs);

    /**
     * File mixing: while capture runs, the samples of an audio file (48000 Hz mono; other formats
     * play at the wrong speed) are added to the captured ones, from the file's start. The file is
     * given as the bytes of an audio file or as the file itself.
     */
    void startFileMixing(byte[] audioFile);
    void startFileMixing(File audioFile);

    /**
     * Keeps the file that is already transmitting at its position (or starts the given one) and
     * adds the microphone back.
     */
    void switchToMixMode(byte[] audioFile);
    void switchToMixMode(File audioFile);

    /**
     * Keeps the file that is already transmitting at its position (or starts the given one) and
     * leaves the microphone out, so the capture sends only the file, then silence. A capture
     * started afterwards (startRecording) sends the file from the first frame.
     */
    void switchToFileOnlyMode(byte[] audioFile);
    void switchToFileOnlyMode(File audioFile);

    /**
     * Ends file mixing and the local playback; the capture sends the microphone again. Stopping
     * the capture (startRecording(false, ..)) ends file mixing too.
     */
    void stopFileMixing();
}
