package norvivex.modules.audio;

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
    void onHotChannelSoundChange(String name, Double volume, String mute, Integer logoColor);
}
