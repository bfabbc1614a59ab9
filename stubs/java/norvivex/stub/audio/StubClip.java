// Stand-in for the sound card (stubs/): not part of the console. A clip: the loaded sound is
// written to the device's WAV file in real time from its frame position, looped if asked.
package norvivex.stub.audio;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;

/** Plays on its own thread in 20 ms steps; the end of the sound stops the clip (a STOP event). */
final class StubClip extends StubLine implements Clip {
    private byte[] data;
    private int frames;
    private volatile int framePosition;
    private int loopStart;
    private int loopEnd = -1;
    private volatile int loopsLeft;
    private volatile Thread player;

    StubClip(StubMixer mixer) {
        super(mixer, Clip.class, true);
    }

    /** A clip needs its data: a plain open is refused, as by Java Sound's own clips. */
    @Override
    public void open() {
        throw new IllegalArgumentException("a clip is opened with its audio data");
    }

    @Override
    public void open(AudioFormat openFormat, byte[] bytes, int offset, int length) throws LineUnavailableException {
        try {
            open(new AudioInputStream(new ByteArrayInputStream(bytes, offset, length), openFormat,
                    length / openFormat.getFrameSize()));
        } catch (IOException failure) {
            throw new LineUnavailableException(failure.toString());
        }
    }

    @Override
    public synchronized void open(AudioInputStream stream) throws LineUnavailableException, IOException {
        // A second open of an open clip is ignored here, whereas a Clip throws
        // IllegalStateException when it is opened while already open.
        if (isOpen()) {
            return;
        }
        mixer.sink();
        WavSink.Pcm pcm = WavSink.readPcm16(stream);
        data = pcm.data();
        frames = data.length / pcm.format().getFrameSize();
        framePosition = 0;
        opened(pcm.format(), data.length);
    }

    @Override
    public int getFrameLength() {
        return frames;
    }

    @Override
    public long getMicrosecondLength() {
        return (long) (frames * 1_000_000L / format.getFrameRate());
    }

    @Override
    public void setFramePosition(int frame) {
        framePosition = Math.max(0, Math.min(frame, frames));
    }

    @Override
    public void setMicrosecondPosition(long microseconds) {
        setFramePosition((int) (microseconds * format.getFrameRate() / 1_000_000L));
    }

    @Override
    public void setLoopPoints(int start, int end) {
        // The loop points are stored unchecked here, whereas Clip.setLoopPoints throws
        // IllegalArgumentException for points outside the sound or for an end before the start.
        loopStart = start;
        loopEnd = end;
    }

    @Override
    public void loop(int count) {
        loopsLeft = count;
        start();
    }

    @Override
    protected void started() {
        Thread thread = Thread.ofVirtual().unstarted(this::play);
        player = thread;
        thread.start();
    }

    @Override
    protected void stopped() {
        Thread thread = player;
        player = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
    }

    private void play() {
        Thread me = Thread.currentThread();
        int frameSize = format.getFrameSize();
        int step = Math.max(1, (int) (format.getFrameRate() / 50));
        long due = System.nanoTime();
        while (player == me) {
            int end = loopEnd < 0 ? frames : Math.min(frames, loopEnd + 1);
            int at = framePosition;
            if (at >= end) {
                if (loopsLeft == 0) {
                    break;
                }
                if (loopsLeft > 0) {
                    loopsLeft--;
                }
                framePosition = loopStart;
                continue;
            }
            int count = Math.min(step, end - at);
            try {
                mixer.sink().write(data, at * frameSize, count * frameSize, format, linearGain());
            } catch (IOException failure) {
                throw new IllegalStateException("cannot write " + mixer.file() + ": " + failure, failure);
            }
            framePosition = at + count;
            due += (long) (count * 1e9 / format.getFrameRate());
            if (!pause((due - System.nanoTime()) / 1_000_000)) {
                return;
            }
        }
        synchronized (this) {
            if (player == me) {
                stop();
            }
        }
    }

    @Override
    public void drain() {
        while (isRunning() && pause(5)) {
            // until the sound ends
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public int available() {
        return 0;
    }

    @Override
    public long getLongFramePosition() {
        return framePosition;
    }
}
