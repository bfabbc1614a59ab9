// Stand-in for the sound card (stubs/): not part of the console. One stand-in device: a playback
// mixer (SourceDataLine, Clip) writing to a WAV file, or a capture mixer (TargetDataLine) reading one.
package norvivex.stub.audio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/** Lines are made on request and any number may be open at once. */
final class StubMixer implements Mixer {
    /** 16-bit signed little-endian PCM of any rate and channel count. */
    static final AudioFormat ANY_PCM16 = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
            16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);

    private final Info info;
    private final boolean capture;
    private final String fileName;
    private final List<Line> openLines = new CopyOnWriteArrayList<>();
    private WavSink sink;
    private volatile boolean open;

    private static final class Info extends Mixer.Info {
        Info(String name, String description) {
            super(name, "norvivex stand-in", description, "1.0");
        }
    }

    StubMixer(String name, boolean capture, String fileName) {
        this.info = new Info(name, capture ? "Stand-in Capture device (reads " + fileName + ")"
                : "Stand-in Playback device (writes " + fileName + ")");
        this.capture = capture;
        this.fileName = fileName;
    }

    Path file() {
        return StubMixerProvider.directory().resolve(fileName);
    }

    /** The WAV file the playback lines write to, begun on first use. */
    synchronized WavSink sink() throws IOException {
        if (sink == null) {
            sink = new WavSink(file());
        }
        return sink;
    }

    /** The file the capture lines read, written from the bundled microphone.wav when missing. */
    synchronized Path source() throws IOException {
        Path file = file();
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            try (InputStream bundled = StubMixer.class.getResourceAsStream("microphone.wav")) {
                Files.copy(bundled, file);
            }
        }
        return file;
    }

    void lineOpened(Line line) {
        openLines.add(line);
    }

    void lineClosed(Line line) {
        openLines.remove(line);
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return info;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        if (capture) {
            return new Line.Info[0];
        }
        return new Line.Info[]{new DataLine.Info(SourceDataLine.class, ANY_PCM16), new DataLine.Info(Clip.class, ANY_PCM16)};
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        if (!capture) {
            return new Line.Info[0];
        }
        return new Line.Info[]{new DataLine.Info(TargetDataLine.class, ANY_PCM16)};
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return capture ? new Line.Info[0] : getSourceLineInfo();
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return capture ? getTargetLineInfo() : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        Class<?> type = info.getLineClass();
        return capture ? type == TargetDataLine.class : type == SourceDataLine.class || type == Clip.class;
    }

    @Override
    public Line getLine(Line.Info info) throws LineUnavailableException {
        Class<?> type = info.getLineClass();
        if (capture && type == TargetDataLine.class) {
            return new CaptureLine(this);
        }
        if (!capture && type == SourceDataLine.class) {
            return new PlaybackLine(this);
        }
        if (!capture && type == Clip.class) {
            return new StubClip(this);
        }
        throw new IllegalArgumentException(getMixerInfo().getName() + " has no " + type.getSimpleName());
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
        return capture ? new Line[0] : openLines.toArray(new Line[0]);
    }

    @Override
    public Line[] getTargetLines() {
        return capture ? openLines.toArray(new Line[0]) : new Line[0];
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("synchronization is not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("synchronization is not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no " + control);
    }

    /**
     * Listeners added to this mixer are dropped, so they never get the OPEN and CLOSE events that
     * a Java Sound mixer sends to its own listeners.
     */
    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
}
