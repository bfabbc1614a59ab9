/*
 * Implements AudioEngine without any audio. Every method returns at once and keeps no state, and
 * each query gives a fixed answer: false for muting, capture and device switching, and 0 for the
 * sequence. Callers can hold this engine where no sound hardware or native codec is to be used and
 * call it like any other, without null checks. Nothing is ever captured, played, mixed or handed
 * to the consumers, listeners or encryption provider passed in.
 */
package norvivex.modules.audio;

import java.io.File;
import java.util.function.Consumer;

import org.reactfx.util.TriConsumer;

import norvivex.modules.multimedia.data.AudioSettings;
import norvivex.modules.multimedia.data.OutputSoundType;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.encryption.EncryptionProvider;

/**
 * The class has no fields, so every call is independent of the calls made before it.
 */
public class DummyAudioEngine implements AudioEngine {
    @Override
    public Thread start() {
        // The thread is built without a Runnable, so if the caller starts it, run has no task and
        // the thread ends at once; joining it later returns immediately.
        Thread audioEngineWrapperThread = new Thread();
        // Daemon status must be set before the thread is started, or Thread throws
        // IllegalThreadStateException; as a daemon it never keeps the JVM alive.
        audioEngineWrapperThread.setDaemon(true);
        return audioEngineWrapperThread;
    }

    @Override
    public void prepareToStop() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void startRecording(boolean startRecording, int playValue) {
    }

    @Override
    public void addFrameToBuffer(int sessionId, byte[] frame, int index) {
    }

    @Override
    public void addFrameToBuffer(int sessionId, byte[] frame, int index, String userName, Integer volume, Integer chnId) {
    }

    @Override
    public void setAudioConsumer(TriConsumer<byte[], Integer, Boolean> audioConsumer) {
    }

    @Override
    public void setSessionId(int session) {
    }

    @Override
    public void setLocalMuted(int from, boolean mute) {
    }

    @Override
    public boolean isLocalMuted(int from) {
        // No mute state is stored, so setLocalMuted has no effect and every source reads as
        // unmuted.
        return false;
    }

    @Override
    public void setSessionId(long session) {
    }

    @Override
    public void removeBuffer(int localId) {
    }

    @Override
    public void playSampleInLoop(String file, boolean stop, OutputSoundType outputSoundType) {
    }

    @Override
    public void playSampleInLoop(String file, boolean stop) {
    }

    @Override
    public void playSample(MediaSample audio) {
    }

    @Override
    public void startRecordingManaged(boolean startRecording, int playValue) {
    }

    @Override
    public void addListener(AudioRecordingListener listener) {
    }

    @Override
    public void removeListener(AudioRecordingListener listener) {
    }

    /**
     * No counter is kept, so every call returns 0 and callers get the same sequence number each
     * time.
     */
    @Override
    public long incrementAndGetSeq() { return 0; }

    @Override
    public void startStream(boolean onOff, int voiceSessionId) {
    }

    @Override
    public void addStreamConsumer(Consumer<byte[]> streamConsumer) {
    }

    @Override
    public void removeStreamConsumer(Consumer<byte[]> streamConsumer) {
    }

    @Override
    public void setAudioDevice(String inputDevs, String outputDevs) {
    }

    @Override
    public void setEncryptionProvider(EncryptionProvider encryptionProvider) {
    }

    @Override
    public void setAudioDevices(AudioSettings audioDevices) {
    }

    @Override
    public void onHotVoiceVolumeChange(String name, Double volume) {
    }

    @Override
    public void onHotChannelSoundChange(String deviceName, Double volume, String oldDeviceName, Integer channelId) {
    }

    @Override
    public boolean switchAudioDeviceToAlternate(String inputAlternate) {
        // Returns false, meaning no alternate device was switched to.
        return false;
    }

    @Override
    public void switchInputDevice(String deviceName) {
    }

    @Override
    public boolean isCapturing() {
        // Never captures.
        return false;
    }

    @Override
    public void setFileAudioLoopback(boolean enabled, long delayMs) {
    }

    @Override
    public void startFileMixing(byte[] audioFile) {
    }

    @Override
    public void startFileMixing(File audioFile) {
    }

    @Override
    public void switchToMixMode(byte[] audioFile) {
    }

    @Override
    public void switchToMixMode(File audioFile) {
    }

    @Override
    public void switchToFileOnlyMode(byte[] audioFile) {
    }

    @Override
    public void switchToFileOnlyMode(File audioFile) {
    }

    @Override
    public void stopFileMixing() {
    }
}
