/*
 * Parses one stored voice packet into its sequence number, SSRC, payload and optional recorder
 * fields, skipping the leading type byte. parse walks the fixed RTP header, the CSRC list and the
 * header extension in order. It reads the recorder time and sender id only when the extension has
 * at least three words, then strips any padding. getRecorderTimestamp is a separate static reader
 * for the trailer of plain packets and writes into holders the caller supplies.
 */
package norvivex.modules.multimedia.data;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import norvivex.modules.multimedia.data.stream.PacketDataStream;

/**
 * A stored RTP voice packet (packet type 0): one header byte, then an RTP packet (RFC 3550)
 * whose SSRC is the voice session and whose payload is one Opus frame. The recorder puts the
 * packet's time from the start of the recording (ms, 8 bytes) and the sender's user id (4 bytes)
 * into the RTP header extension.
 */
public class RtpPacket {
    private static final int RTP_HEADER_SIZE = 12;

    private final int sequenceNumber;
    private final long sessionId;
    private final byte[] payload;
    private long recorderTimestamp = -1L;
    private int packetFromUserId = -1;

    private RtpPacket(int sequenceNumber, long sessionId, byte[] payload) {
        this.sequenceNumber = sequenceNumber;
        this.sessionId = sessionId;
        this.payload = payload;
    }

    /**
     * Parses the first len bytes of a stored packet, header byte included.
     */
    public static RtpPacket parse(byte[] data, int len) {
        // Wrapping from offset 1 skips the type byte; ByteBuffer is big-endian by default, which
        // matches RTP network order.
        ByteBuffer buf = ByteBuffer.wrap(data, 1, len - 1);
        int first = buf.get() & 0xFF;
        boolean padding = (first & 0x20) != 0;
        boolean extension = (first & 0x10) != 0;
        // The low four bits count the CSRC entries of 4 bytes each, skipped below; a count of 2
        // skips 8 bytes.
        int csrcCount = first & 0x0F;
        buf.get(); // marker and payload type
        int seq = buf.getShort() & 0xFFFF;
        buf.getInt(); // RTP timestamp
        // Masked into a long so that SSRC values at or above 2^31 stay positive.
        long ssrc = buf.getInt() & 0xFFFFFFFFL;
        buf.position(buf.position() + 4 * csrcCount);
        long recorderTimestamp = -1L;
        int fromUser = -1;
        if (extension) {
            buf.getShort(); // profile
            int words = buf.getShort() & 0xFFFF;
            // End is taken before reading, so the buffer lands after the whole extension even when
            // it is longer than three words.
            int end = buf.position() + 4 * words;
            // Three words are exactly the 8-byte time plus the 4-byte user id; a shorter extension
            // leaves both at -1.
            if (words >= 3) {
                recorderTimestamp = buf.getLong();
                fromUser = buf.getInt();
            }
            buf.position(end);
        }
        // The last byte gives the padding length; len 100 with a final byte of 4 gives end 96.
        int end = len - (padding ? data[len - 1] & 0xFF : 0);
        // Math.max keeps the copy range valid if padding reaches back into the header, which
        // yields an empty payload.
        RtpPacket packet = new RtpPacket(seq, ssrc, Arrays.copyOfRange(data, buf.position(), Math.max(buf.position(), end)));
        packet.recorderTimestamp = recorderTimestamp;
        packet.packetFromUserId = fromUser;
        return packet;
    }

    /**
     * Reads the recorder trailer that may follow the payload of a plain stored packet: the time
     * from the start of the recording (ms), the wall-clock time of recording (ms) and the sender's
     * user id, each a variable-length number. Values missing from the packet are left unchanged.
     */
    public static void getRecorderTimestamp(PacketDataStream stream, AtomicLong recorderTimestamp, AtomicLong recordTime, AtomicInteger fromUserId) {
        // Each value is read only while bytes remain, so a trailer holding one value sets only the
        // recording-relative time.
        if (stream.left() > 0) {
            recorderTimestamp.set(stream.readLong());
        }
        if (stream.left() > 0) {
            recordTime.set(stream.readLong());
        }
        if (stream.left() > 0) {
            // The user id is read as a variable-length long and narrowed to an int.
            fromUserId.set((int) stream.readLong());
        }
    }

    /** Time from the start of the recording in ms, or -1 when the packet carries none. */
    public long getRecorderTimestamp() {
        return recorderTimestamp;
    }

    /** The sender's user id, or -1 when the packet carries none. */
    public int getPacketFromUserId() {
        return packetFromUserId;
    }

    public byte[] payload() {
        return payload;
    }

    public long sessionId() {
        return sessionId;
    }

    public int sequenceNumber() {
        return sequenceNumber;
    }
}
