/*
 * Static helper that turns an audio file into raw PCM in the engine's format and can wrap that PCM
 * as WAV. resample first decodes to 16-bit signed little-endian at the source rate and channel
 * count. It then averages the channels into mono and linearly interpolates to the target rate.
 * saveAsWav and resampleToWavBytes both build their stream through asStream, so the WAV header
 * always describes the engine format.
 */
package norvivex.modules.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Converts audio files to the engine's transmit format ({@link JavaAudioEngine#FORMAT}: 48000 Hz,
 * 16-bit signed little-endian, mono), so that a file can be sent as voice at the right speed.
 * Reads what Java Sound can decode (WAV, AIFF, AU; PCM, u-law, a-law).
 */
public final class AudioResampler {
    private AudioResampler() {
    }

    /**
     * Decodes the file, mixes its channels down to mono and resamples it by linear interpolation.
     * Returns the raw PCM samples.
     */
    public static byte[] resample(File source) throws IOException, UnsupportedAudioFileException {
        AudioFormat target = JavaAudioEngine.FORMAT;
        short[] mono;
        float sourceRate;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(source)) {
            AudioFormat format = in.getFormat();
            sourceRate = format.getSampleRate();
            int channels = format.getChannels();
            byte[] pcm;
            // The decode keeps the source rate and channel count and changes only the sample
            // encoding, so the loop below can read two little-endian bytes per sample.
            try (AudioInputStream decoded = AudioSystem.getAudioInputStream(new AudioFormat(sourceRate, 16, channels, true, false), in)) {
                pcm = decoded.readAllBytes();
            }
            // Frame count example: 4000 bytes of stereo gives 4000 / 4 = 1000 frames; a trailing
            // partial frame is dropped.
            mono = new short[pcm.length / (2 * channels)];
            for (int frame = 0; frame < mono.length; frame++) {
                int sum = 0;
                for (int ch = 0; ch < channels; ch++) {
                    int i = (frame * channels + ch) * 2;
                    // The low byte is masked to stop sign extension, while the high byte keeps its
                    // sign, which yields a signed 16-bit sample.
                    sum += (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
                }
                // Summing in an int cannot overflow for 16-bit inputs; for example, 30000 and
                // 20000 average to 25000.
                mono[frame] = (short) (sum / channels);
            }
        }
        // Step is the number of source samples per output sample; 44100 to 48000 gives 0.91875, so
        // 1000 mono samples become round(1000 / 0.91875) = 1088.
        double step = sourceRate / target.getSampleRate();
        // An empty decode gives zero output samples, so mono is never indexed; rounding keeps the
        // last position below mono.length.
        int outSamples = (int) Math.round(mono.length / step);
        byte[] out = new byte[outSamples * 2];
        for (int i = 0; i < outSamples; i++) {
            double position = i * step;
            int index = (int) position;
            int a = mono[index];
            // The last input sample has no right neighbour, so it is repeated instead of reading
            // past the end.
            int b = index + 1 < mono.length ? mono[index + 1] : a;
            // Linear interpolation: position 2.5 between samples 100 and 200 gives 150.
            int sample = (int) Math.round(a + (b - a) * (position - index));
            // Written low byte first to match the little-endian engine format; the byte casts keep
            // only the low 16 bits.
            out[2 * i] = (byte) sample;
            out[2 * i + 1] = (byte) (sample >> 8);
        }
        return out;
    }

    /**
     * Writes PCM samples in the engine format as a WAV file.
     */
    public static void saveAsWav(byte[] pcm, File target) throws IOException {
        AudioSystem.write(asStream(pcm), AudioFileFormat.Type.WAVE, target);
    }

    /**
     * {@link #resample} followed by WAV encoding in memory.
     */
    public static byte[] resampleToWavBytes(File source) throws IOException, UnsupportedAudioFileException {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(asStream(resample(source)), AudioFileFormat.Type.WAVE, wav);
        return wav.toByteArray();
    }

    private static AudioInputStream asStream(byte[] pcm) {
        AudioFormat format = JavaAudioEngine.FORMAT;
        // The frame length is bytes divided by the frame size, which is 2 for 16-bit mono, so a
        // trailing odd byte is ignored.
        return new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / format.getFrameSize());
    }
}
