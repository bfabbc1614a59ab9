// Stand-in for the sound card (stubs/): not part of the console. A playback line: what is written
// goes to the device's WAV file at the line's gain, and the line's buffer drains in real time.
package norvivex.stub.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/** Takes 16-bit signed little-endian PCM of any rate and channel count. */
final class PlaybackLine extends StubLine implements SourceDataLine {
    /** Bytes written and not yet played. */
    private long queued;
    private long written;
    private long settledAt = System.nanoTime();

    PlaybackLine(StubMixer mixer) {
        super(mixer, SourceDataLine.class, true);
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
            throw new IllegalArgumentException("the stand-in plays 16-bit signed little-endian PCM, not " + openFormat);
        }
        try {
            mixer.sink();
        } catch (IOException failure) {
            throw new LineUnavailableException(failure.toString());
        }
        queued = 0;
        written = 0;
        opened(openFormat, openBufferSize);
    }

    /** Counts what has played since the last call. */
    private synchronized void settle() {
        long now = System.nanoTime();
        if (isRunning()) {
            long played = (long) ((now - settledAt) * bytesPerNano());
            queued = Math.max(0, queued - played);
        }
        settledAt = now;
    }

    @Override
    protected void beforeRunningChange() {
        settle();
    }

    @Override
    public int write(byte[] b, int off, int len) {
        int frameSize = format.getFrameSize();
        // Lengths that are not whole frames are cut down to whole frames here, whereas a
        // SourceDataLine throws IllegalArgumentException for them; for example, with 2-byte frames
        // a write of 5 bytes writes 4 and returns 4.
        len -= len % frameSize;
        int done = 0;
        while (done < len && isOpen()) {
            long room;
            synchronized (this) {
                settle();
                room = bufferSize - queued;
            }
            if (room < frameSize) {
                // Full: wait until about a tenth of the buffer has played (or the line starts).
                if (!pause((long) (bufferSize / 10 / bytesPerNano() / 1e6))) {
                    break;
                }
                continue;
            }
            int chunk = (int) Math.min(room - room % frameSize, len - done);
            try {
                mixer.sink().write(b, off + done, chunk, format, linearGain());
            } catch (IOException failure) {
                throw new IllegalStateException("cannot write " + mixer.file() + ": " + failure, failure);
            }
            synchronized (this) {
                queued += chunk;
                written += chunk;
            }
            done += chunk;
        }
        return done;
    }

    @Override
    public void drain() {
        while (isOpen() && isRunning()) {
            long left;
            synchronized (this) {
                settle();
                left = queued;
            }
            if (left == 0 || !pause((long) (left / bytesPerNano() / 1e6))) {
                return;
            }
        }
    }

    @Override
    public synchronized void flush() {
        queued = 0;
    }

    @Override
    public synchronized int available() {
        settle();
        return (int) (bufferSize - queued);
    }

    @Override
    public synchronized long getLongFramePosition() {
        settle();
        return (written - queued) / format.getFrameSize();
    }
}
