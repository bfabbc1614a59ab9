// Stand-in for the sound card (stubs/): not part of the console. What the stand-in lines share:
// open/start/stop/close with their line events, the format, and the gain control of playback lines.
package norvivex.stub.audio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/** Line events reach the listeners on one event thread, in order, as with a real device. */
abstract class StubLine implements DataLine {
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "StandInAudioEvents");
        thread.setDaemon(true);
        return thread;
    });

    protected final StubMixer mixer;
    private final Class<? extends DataLine> type;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    /** MASTER_GAIN in dB, -80 to 0 (0: the samples as written); null on capture lines. */
    private final FloatControl gain;
    protected volatile AudioFormat format = WavSink.FORMAT;
    protected volatile int bufferSize;
    private volatile boolean open;
    private volatile boolean running;

    StubLine(StubMixer mixer, Class<? extends DataLine> type, boolean withGain) {
        this.mixer = mixer;
        this.type = type;
        this.gain = withGain ? new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 0f, 0.01f, -1, 0f, "dB") {
        } : null;
    }

    /** Marks the line open with its format and buffer size (bytes, whole frames). */
    protected void opened(AudioFormat openFormat, int openBufferSize) {
        format = openFormat;
        bufferSize = openBufferSize - openBufferSize % openFormat.getFrameSize();
        open = true;
        mixer.lineOpened(this);
        event(LineEvent.Type.OPEN);
    }

    /** Half a second of the format, in bytes. */
    protected static int defaultBufferSize(AudioFormat of) {
        return (int) (of.getSampleRate() / 2) * of.getFrameSize();
    }

    /** Called before the running flag changes (start and stop). */
    protected void beforeRunningChange() {
    }

    protected void started() {
    }

    protected void stopped() {
    }

    @Override
    public synchronized void start() {
        if (!open || running) {
            return;
        }
        beforeRunningChange();
        running = true;
        started();
        event(LineEvent.Type.START);
    }

    @Override
    public synchronized void stop() {
        if (!running) {
            return;
        }
        beforeRunningChange();
        running = false;
        stopped();
        event(LineEvent.Type.STOP);
    }

    @Override
    public void close() {
        synchronized (this) {
            if (!open) {
                return;
            }
            stop();
            open = false;
        }
        mixer.lineClosed(this);
        event(LineEvent.Type.CLOSE);
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isActive() {
        // Active is just the running flag here, whereas the DataLine contract counts a line as
        // active only while it is doing I/O, so a started line with nothing to play would not be
        // active.
        return running;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1_000_000L / format.getFrameRate());
    }

    @Override
    public javax.sound.sampled.Line.Info getLineInfo() {
        return new DataLine.Info(type, format);
    }

    /** The linear factor of the gain control (1 without one). */
    protected double linearGain() {
        return gain == null ? 1 : Math.pow(10, gain.getValue() / 20);
    }

    /** Bytes of the line's format per nanosecond. */
    protected double bytesPerNano() {
        return format.getFrameRate() * format.getFrameSize() / 1e9;
    }

    /** Sleeps; false (interrupt flag set again) when interrupted. */
    protected static boolean pause(long millis) {
        try {
            Thread.sleep(Math.max(1, millis));
            return true;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public Control[] getControls() {
        return gain == null ? new Control[0] : new Control[]{gain};
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return gain != null && control == FloatControl.Type.MASTER_GAIN;
    }

    @Override
    public Control getControl(Control.Type control) {
        if (!isControlSupported(control)) {
            throw new IllegalArgumentException("no " + control);
        }
        return gain;
    }

    @Override
    public void addLineListener(LineListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

    private void event(LineEvent.Type eventType) {
        LineEvent event = new LineEvent(this, eventType, getLongFramePosition());
        EVENTS.execute(() -> listeners.forEach(listener -> listener.update(event)));
    }
}
