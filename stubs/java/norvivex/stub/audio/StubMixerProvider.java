// Stand-in for the sound card (stubs/): not part of the console. Java Sound finds it through
// META-INF/services; its capture lines read WAV files and its playback lines write WAV files.
package norvivex.stub.audio;

import java.nio.file.Path;
import java.util.List;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers two playback mixers and two capture mixers (a default and an alternate device each).
 * Their files live in one directory: the system property {@code norvivex.audio.dir}, else the
 * environment variable {@code NORVIVEX_AUDIO_DIR}, else {@code <tmp>/norvivex-audio-<pid>}.
 * A playback mixer writes what its lines play to {@code <file>} (a 48000 Hz mono WAV, begun anew
 * per process); a capture mixer reads {@code <file>}, written from the bundled microphone.wav
 * when missing.
 */
public final class StubMixerProvider extends MixerProvider {
    public static final String SPEAKERS = "Stand-in Speakers";
    public static final String HEADSET = "Stand-in Headset";
    public static final String MICROPHONE = "Stand-in Microphone";
    public static final String HEADSET_MICROPHONE = "Stand-in Headset Microphone";

    private static final List<StubMixer> MIXERS = List.of(
            new StubMixer(SPEAKERS, false, "speakers.wav"),
            new StubMixer(HEADSET, false, "headset.wav"),
            new StubMixer(MICROPHONE, true, "microphone.wav"),
            new StubMixer(HEADSET_MICROPHONE, true, "headset-microphone.wav"));

    private static Path directory;

    @Override
    public Mixer.Info[] getMixerInfo() {
        return MIXERS.stream().map(StubMixer::getMixerInfo).toArray(Mixer.Info[]::new);
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        for (StubMixer mixer : MIXERS) {
            if (mixer.getMixerInfo().equals(info)) {
                return mixer;
            }
        }
        throw new IllegalArgumentException("not a stand-in mixer: " + info);
    }

    /** The directory of the WAV files, chosen on first use. */
    public static synchronized Path directory() {
        if (directory == null) {
            String configured = System.getProperty("norvivex.audio.dir", System.getenv("NORVIVEX_AUDIO_DIR"));
            directory = configured != null
                    ? Path.of(configured)
                    : Path.of(System.getProperty("java.io.tmpdir"), "norvivex-audio-" + ProcessHandle.current().pid());
            System.err.println("Stand-in sound card: WAV files in " + directory.toAbsolutePath());
        }
        return directory;
    }

    /** The WAV file of the named mixer. */
    public static Path file(String mixerName) {
        for (StubMixer mixer : MIXERS) {
            if (mixer.getMixerInfo().getName().equals(mixerName)) {
                return mixer.file();
            }
        }
        throw new IllegalArgumentException("not a stand-in mixer: " + mixerName);
    }
}
