/*
 * Converts between one message and its frame on a data stream. write puts out the 6-byte header
 * and the payload, then flushes. read takes them back and resolves the type id, so both ends of
 * the link share one layout.
 */
package norvivex.service;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The one framing of the dispatcher link, used by the client and the stand-in server alike: each
 * message is a 2-byte type id (see {@link MessageType#getId()}), a 4-byte big-endian payload
 * length and the protobuf-encoded payload.
 */
public final class MessageFraming {
    /** Frames larger than this are refused as a broken stream. */
    public static final int MAX_PAYLOAD = 8 * 1024 * 1024;

    private MessageFraming() {
    }

    /** One received frame; type is null when the id is unknown to this side. */
    public record Frame(int typeId, MessageType type, byte[] payload) {
    }

    /** Writes one frame and flushes; callers writing from several threads synchronize on out. */
    public static void write(DataOutputStream out, MessageType type, byte[] payload) throws IOException {
        // writeShort keeps only the low 16 bits of the id, which matches the unsigned read on the
        // other side.
        out.writeShort(type.getId());
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    /** Reads one frame; blocks until it is complete. Throws EOFException at the end of the stream. */
    public static Frame read(DataInputStream in) throws IOException {
        int typeId = in.readUnsignedShort();
        int length = in.readInt();
        // The length is checked before any allocation, so a corrupt header cannot ask for a huge
        // array; 8 MiB is 8,388,608 bytes.
        if (length < 0 || length > MAX_PAYLOAD) {
            throw new IOException("bad frame length " + length);
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        // An unknown id still yields a whole frame with a null type, so the reader can skip it and
        // the stream stays in step.
        return new Frame(typeId, MessageType.fromId(typeId), payload);
    }
}
