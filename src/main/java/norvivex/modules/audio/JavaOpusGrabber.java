/*
 * Captures microphone PCM from a chosen mixer and turns it into Opus packets, one per frame sized
 * for 60 ms of 16-bit mono audio at FORMAT's sample rate. The constructor creates and configures a
 * single native mono encoder. run opens the capture line, retrying while it is busy. It then
 * loops: it reads one frame into a JavaOpusBufferEncoder taken from a small rotating queue, passes
 * the frame through pcmFilter on the capture thread, and starts a new thread that encodes it and
 * hands the packet to resultConsumer. All encode threads share the one native encoder, guarded by
 * encoderLock. When the loop ends, run closes the line and destroys the encoder while holding that
 * lock.
 */
package norvivex.modules.audio;

import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tomp2p.opuswrapper.Opus;

public class JavaOpusGrabber extends Thread {
    public static final long MAX_UINT_32 = 4294967295L;
    private static final Logger LOGGER = LoggerFactory.getLogger(JavaOpusGrabber.class.getName());
    /**
     * This many encoders are queued when run starts. Whenever the head of the queue is busy, a new
     * encoder is added instead, and the queue grows by one.
     */
    private static final int BUFFER_ENCODERS_COUNT = 5;
    /**
     * The native handle shared by every JavaOpusBufferEncoder. Null means creation failed or run
     * has destroyed it, and encode then returns null.
     */
    private PointerByReference opusEncoder;
    /** One encode at a time, and none after the encoder is destroyed (the native encoder is not thread-safe). */
    private final Object encoderLock = new Object();
    private TargetDataLine microphoneLine;
    private final Consumer<byte[]> resultConsumer;
    /** Sees each captured PCM buffer, in capture order, before it is encoded; may change it. */
    private final Consumer<byte[]> pcmFilter;
    private final Queue<JavaOpusBufferEncoder> buffersFree = new LinkedList<>();
    private final Mixer.Info inputDevice;
    private final AudioFormat FORMAT;
    /**
     * Volatile, so the capture loop sees a stop set by the thread that calls interrupt.
     */
    private volatile boolean toStop = false;



    public JavaOpusGrabber(Mixer.Info inputDevice, AudioFormat FORMAT, Consumer<byte[]> resultConsumer, Consumer<byte[]> pcmFilter) {
        this.inputDevice = inputDevice;
        this.FORMAT = FORMAT;
        this.resultConsumer = resultConsumer;
        this.pcmFilter = pcmFilter;

        if (opusEncoder == null) {
            IntBuffer error = IntBuffer.allocate(1);
            // The encoder rate comes from JavaAudioEngine.OPUS_SAMPLE_RATE rather than from
            // FORMAT. opus_encoder_create writes its status into error, which is checked below.
            opusEncoder = Opus.INSTANCE.opus_encoder_create(JavaAudioEngine.OPUS_SAMPLE_RATE,               // Sample rate = OPUS_SAMPLE_RATE
                    1,                        // Number of channels = MONO
                    2049, // Application profile = AUDIO
                    error);
            Opus.INSTANCE.opus_encoder_ctl(opusEncoder, Opus.OPUS_SET_VBR_REQUEST, JavaAudioEngine.OPUS_VBR);
            Opus.INSTANCE.opus_encoder_ctl(opusEncoder, Opus.OPUS_SET_INBAND_FEC_REQUEST, JavaAudioEngine.OPUS_FEC);
            Opus.INSTANCE.opus_encoder_ctl(opusEncoder, Opus.OPUS_SET_BITRATE_REQUEST, JavaAudioEngine.OPUS_BITRATE);
            Opus.INSTANCE.opus_encoder_ctl(opusEncoder, Opus.OPUS_SET_PACKET_LOSS_PERC_REQUEST, JavaAudioEngine.OPUS_PACKETLOSS);
            Opus.INSTANCE.opus_encoder_ctl(opusEncoder, Opus.OPUS_SET_COMPLEXITY_REQUEST, JavaAudioEngine.OPUS_COMPLEXITY);

            // Check if unsuccessful
            if (error.get() != 0 && opusEncoder == null) {
                LOGGER.error("Received error status from opus_encoder_create(...): {} " + error.get());
                opusEncoder = null;
            }
        }
    }


    @Override
    public void interrupt() {
        super.interrupt();
        // Thread.interrupted() in the capture loop clears the flag each time it reads it, so this
        // lasting flag keeps the stop visible to the loop.
        toStop = true;
    }

    @Override
    public void run() {
        final DataLine.Info microphoneInfo = new DataLine.Info(TargetDataLine.class, FORMAT);
        // Allows 10 failed attempts about 100 ms apart, roughly one second, before run gives up
        // and returns without capturing.
        int counter = 10;
        microphoneLine = null;

        for (int i = 0; i < BUFFER_ENCODERS_COUNT; i++) {
            buffersFree.add(new JavaOpusBufferEncoder());
        }

        while (microphoneLine == null) {
            try {
                microphoneLine = (TargetDataLine) AudioSystem.getMixer(inputDevice).getLine(microphoneInfo);
                // The line buffer is sampleRate/1000*60*2 bytes, one 60 ms frame of 16-bit mono;
                // at 48000 Hz that is 48*60*2 = 5760 bytes.
                microphoneLine.open(FORMAT, (int) FORMAT.getSampleRate() / 1000 * 60 * 2);
                microphoneLine.start();
            } catch (Exception e) {
                LOGGER.warn("microphone line is busy (countdown:" + counter + "): " + e.getMessage());
                microphoneLine = null;
                try {
                    // An interrupt during this wait is ignored here. toStop still ends the capture
                    // loop once the line opens.
                    sleep(100);
                } catch (InterruptedException e1) {
                }
                if (--counter == 0) {
                    return;
                }
            }
        }
        try {
            while ((!Thread.interrupted()) && (!toStop)) {
                // The head of the queue is reused only when its isInProcess flag is clear;
                // otherwise a fresh encoder takes the frame and the head stays queued.
                JavaOpusBufferEncoder encoder = buffersFree.peek();
                if (encoder == null || encoder.isInProcess){
                    encoder = new JavaOpusBufferEncoder();
                } else {
                    buffersFree.remove();
                }
                // TargetDataLine.read blocks until the whole buffer is filled, unless the line is
                // stopped or closed, so each pass normally yields one full frame.
                int cnt = microphoneLine.read(encoder.getRecordBuffer(), 0, encoder.getRecordBuffer().length);
                // Frames reach pcmFilter in capture order on this thread, before their encode
                // thread starts. A read of 0 bytes sends nothing, but the encoder still goes back
                // to the queue.
                if (cnt > 0) {
                    pcmFilter.accept(encoder.getRecordBuffer());
                    (new Thread(encoder)).start();
                }
                // Every encoder returns to the tail whether or not it was used, so the queue
                // rotates through its members.
                buffersFree.add(encoder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            microphoneLine.close();
            buffersFree.clear();
            // Taking encoderLock waits for any encode in progress. Later encodes then see null and
            // return without using the freed handle.
            synchronized (encoderLock) {
                if (opusEncoder != null) {
                    Opus.INSTANCE.opus_encoder_destroy(opusEncoder);
                    opusEncoder = null;
                }
            }
        } catch (Exception e) {
            LOGGER.warn(e.getMessage());
        }
    }



    /**
     * Holds one frame's buffers: the raw bytes read from the line, the same frame as shorts, and
     * room for the Opus output. run encodes the raw bytes and passes any non-null packet to
     * resultConsumer.
     */
    class JavaOpusBufferEncoder implements Runnable {
        ShortBuffer nonEncodedBuffer =
                ShortBuffer.allocate((int) FORMAT.getSampleRate() / 1000 * 60);
        private final byte[] recordBuffer =
                new byte[(int) FORMAT.getSampleRate() / 1000 * 60 * 2];

        private final ByteBuffer encoded =
                ByteBuffer.allocate((int) FORMAT.getSampleRate() / 1000 * 60 * 4);

        /**
         * Set for as long as run is working. The capture loop reads it to decide whether this
         * encoder may take the next frame.
         */
        public volatile boolean isInProcess = false;
        public JavaOpusBufferEncoder() {}

        public byte[] getRecordBuffer() {
            return recordBuffer;
        }

        @Override
        public void run() {
            isInProcess = true;
            byte[] encoded = encode(recordBuffer);
            if (encoded != null) {
                resultConsumer.accept(encoded);
            }
            isInProcess = false;
        }

        private byte[] encode(byte[] rawAudio) {
            if (opusEncoder != null) {
                try {
                    nonEncodedBuffer.clear();

                    // little-endian 16-bit PCM to shorts
                    for (int i = 0; i < rawAudio.length; i = i + 2) {
                        final int firstByte = (0x000000FF & rawAudio[i]);
                        final int secondByte = (0x000000FF & rawAudio[i + 1]);

                        // Low byte first: the bytes 0x34, 0x12 become 0x1234. Masking with 0xFF
                        // stops a negative low byte from setting the high bits.
                        final short toShort = (short) (firstByte | (secondByte << 8));
                        nonEncodedBuffer.put(((toShort)));
                    }
                    // Flipping limits the buffer to the samples just written, so remaining() gives
                    // the frame size passed to opus_encode.
                    nonEncodedBuffer.flip();

                    encoded.clear();

                    // frame size in samples
                    int result;
                    synchronized (encoderLock) {
                        // Checked again under the lock, because run may have destroyed the encoder
                        // after the unlocked check above.
                        if (opusEncoder == null) {
                            return null;
                        }
                        // opus_encode returns the number of packet bytes written into encoded, or
                        // a negative error code.
                        result = Opus.INSTANCE.opus_encode(opusEncoder, nonEncodedBuffer, nonEncodedBuffer.remaining(), encoded, encoded.capacity());
                    }

                    // Check if encoding was successful
                    if (result <= 0) {
                        LOGGER.error("Received error code from opus_encode(...): {}" +  result);
                        return null;
                    }

                    byte[] audio = new byte[result];
                    // Copies result bytes from the start of encoded, where clear left the
                    // position, into a packet of exact length.
                    encoded.get(audio);

                    return audio;
                } catch (Throwable e) {
                    LOGGER.error(e.getMessage());
                }
            }

            return null;
        }
    }


}
