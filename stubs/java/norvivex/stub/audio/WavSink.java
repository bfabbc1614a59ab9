// Stand-in for the sound card (stubs/): not part of the console. The WAV file a playback device
// writes (48000 Hz mono 16-bit), kept valid after every write; plus the PCM conversions of the lines.
package norvivex.stub.audio;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Lines of one device append in the order they write; simultaneous lines are not mixed. A
 * RandomAccessFile, not a FileChannel: a player thread interrupted mid-write must not close the file.
 */
final class WavSink {
    static final AudioFormat FORMAT = new AudioFormat(48000, 16, 1, true, false);
    private static final int HEADER = 44;

    private final RandomAccessFile file;
    private long dataBytes;

    WavSink(Path path) throws IOException {
        Files.createDirectories(path.getParent());
        file = new RandomAccessFile(path.toFile(), "rw");
        file.setLength(0);
        ByteBuffer header = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(48000).putInt(48000 * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(0);
        file.write(header.array());
    }

    /** Appends PCM (16-bit signed little-endian, in the given format) at the given linear gain. */
    synchronized void write(byte[] pcm, int offset, int length, AudioFormat format, double gain) throws IOException {
        byte[] converted = convert(pcm, offset, length, format, FORMAT);
        for (int i = 0; i + 1 < converted.length; i += 2) {
            int sample = (int) Math.round(((short) ((converted[i] & 0xFF) | (converted[i + 1] << 8))) * gain);
            sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
            converted[i] = (byte) sample;
            converted[i + 1] = (byte) (sample >> 8);
        }
        file.seek(HEADER + dataBytes);
        file.write(converted);
        dataBytes += converted.length;
        ByteBuffer size = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        file.seek(4);
        file.write(size.putInt(0, (int) (36 + dataBytes)).array());
        file.seek(40);
        file.write(size.putInt(0, (int) dataBytes).array());
    }

    /**
     * Converts 16-bit signed little-endian PCM between sample rates (linear interpolation) and
     * channel counts (averaged, or repeated).
     */
    static byte[] convert(byte[] pcm, int offset, int length, AudioFormat from, AudioFormat to) {
        int fromChannels = from.getChannels();
        int toChannels = to.getChannels();
        if (from.getSampleRate() == to.getSampleRate() && fromChannels == toChannels) {
            byte[] same = new byte[length];
            System.arraycopy(pcm, offset, same, 0, length);
            return same;
        }
        int frames = length / (2 * fromChannels);
        double[] mono = new double[frames];
        for (int frame = 0; frame < frames; frame++) {
            double sum = 0;
            for (int channel = 0; channel < fromChannels; channel++) {
                int at = offset + (frame * fromChannels + channel) * 2;
                sum += (short) ((pcm[at] & 0xFF) | (pcm[at + 1] << 8));
            }
            mono[frame] = sum / fromChannels;
        }
        double step = from.getSampleRate() / to.getSampleRate();
        int outFrames = (int) Math.floor(frames / step);
        byte[] out = new byte[outFrames * 2 * toChannels];
        for (int frame = 0; frame < outFrames; frame++) {
            double position = frame * step;
            int before = (int) position;
            int after = Math.min(before + 1, frames - 1);
            double fraction = position - before;
            int sample = (int) Math.round(mono[before] * (1 - fraction) + mono[after] * fraction);
            for (int channel = 0; channel < toChannels; channel++) {
                int at = (frame * toChannels + channel) * 2;
                out[at] = (byte) sample;
                out[at + 1] = (byte) (sample >> 8);
            }
        }
        return out;
    }

    /** PCM and its format. */
    record Pcm(AudioFormat format, byte[] data) {
    }

    /** Reads an audio stream whole as 16-bit signed little-endian PCM of its rate and channels. */
    static Pcm readPcm16(AudioInputStream in) throws IOException {
        AudioFormat source = in.getFormat();
        AudioFormat pcm16 = new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false);
        try (AudioInputStream converted = AudioSystem.getAudioInputStream(pcm16, in)) {
            return new Pcm(pcm16, converted.readAllBytes());
        }
    }
}
