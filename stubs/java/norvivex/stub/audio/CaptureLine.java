// Stand-in for the sound card (stubs/): not part of the console. A capture line: delivers the
// device's WAV file (over and over) in real time, converted to the line's format.
package norvivex.stub.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Capture runs from start: a read waits until that much audio has been "recorded"; what the reader
 * leaves longer than the buffer holds is lost, as with a real microphone.
 */
final class CaptureLine extends StubLine implements TargetDataLine {
    private byte[] data;
    private int position;
    private long startedAt;
    /** Bytes read since start. */
    private long read;

    CaptureLine(StubMixer mixer) {
        super(mixer, TargetDataLine.class, false);
    }

    @Override
    public void open() throws LineUnavailableException {
        open(WavSink.FORMAT);
    }

    @Override
    public void open(AudioFormat openFormat) throws LineUnavailableException {
        open(openFormat, defaultBufferSize(openFormat));
    }

    @Override
    public synchronized void open(AudioFormat openFormat, int openBufferSize) throws LineUnavailableException {
        if (isOpen()) {
            return;
        }
        if (!openFormat.matches(StubMixer.ANY_PCM16)) {
            throw new IllegalArgumentException("the stand-in captures 16-bit signed little-endian PCM, not " + openFormat);
        }
        try {
            WavSink.Pcm pcm = WavSink.readPcm16(AudioSystem.getAudioInputStream(mixer.source().toFile()));
            data = WavSink.convert(pcm.data(), 0, pcm.data().length, pcm.format(), openFormat);
        } catch (IOException | UnsupportedAudioFileException failure) {
            throw new LineUnavailableException("cannot read " + mixer.file() + ": " + failure);
        }
        if (data.length < openFormat.getFrameSize()) {
            data = new byte[openFormat.getFrameSize()];
        }
        position = 0;
        opened(openFormat, Math.max(openBufferSize, openFormat.getFrameSize()));
    }

    @Override
    protected void beforeRunningChange() {
        if (!isRunning()) {
            startedAt = System.nanoTime();
            read = 0;
        }
    }

    /** Bytes recorded since start, in whole frames. */
    private long recorded() {
        long bytes = (long) ((System.nanoTime() - startedAt) * bytesPerNano());
        return bytes - bytes % format.getFrameSize();
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // A length that is not a whole number of frames is cut down to whole frames in this stub,
        // whereas Java Sound's TargetDataLine.read throws IllegalArgumentException for it.
        len -= len % format.getFrameSize();
        while (true) {
            long waiting;
            synchronized (this) {
                if (!isOpen() || !isRunning()) {
                    return 0;
                }
                long recorded = recorded();
                if (recorded - read > bufferSize) {
                    read = recorded - bufferSize;
                }
                waiting = len - (recorded - read);
                if (waiting <= 0) {
                    for (int i = 0; i < len; i++) {
                        b[off + i] = data[position];
                        position = (position + 1) % data.length;
                    }
                    read += len;
                    return len;
                }
            }
            if (!pause((long) (waiting / bytesPerNano() / 1e6))) {
                return 0;
            }
        }
    }

    @Override
    public synchronized int available() {
        return isRunning() ? (int) Math.min(bufferSize, recorded() - read) : 0;
    }

    /**
     * Returns at once in this stub, whereas DataLine.drain in Java Sound blocks until the line's
     * internal buffer has been emptied.
     */
    @Override
    public void drain() {
    }

    @Override
    public synchronized void flush() {
        if (isRunning()) {
            read = recorded();
        }
    }

    @Override
    public synchronized long getLongFramePosition() {
        return read / format.getFrameSize();
    }
}
