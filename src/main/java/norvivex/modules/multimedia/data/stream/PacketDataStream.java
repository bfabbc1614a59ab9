package norvivex.modules.multimedia.data.stream;

/**
 * Reader over one stored voice packet. Numbers are variable-length integers:
 * <ul>
 *   <li>{@code 0xxxxxxx}: 7 bits; {@code 10xxxxxx} + 1 byte: 14 bits; {@code 110xxxxx} + 2 bytes:
 *       21 bits; {@code 1110xxxx} + 3 bytes: 28 bits (big-endian);
 *   <li>{@code 111100__} + 4 bytes: 32 bits; {@code 111101__} + 8 bytes: 64 bits;
 *   <li>{@code 111110__} + number: the bitwise NOT of that number; {@code 111111xx}: NOT xx.
 * </ul>
 * Reading past the end yields zeros and never throws.
 */
public class PacketDataStream {
    private final byte[] data;
    private int offset;

    public PacketDataStream(byte[] data) {
        this.data = data;
    }

    /** Bytes not read yet. */
    public int left() {
        return data.length - offset;
    }

    public int readByte() {
        return offset < data.length ? data[offset++] & 0xFF : 0;
    }

    public long readLong() {
        int v = readByte();
        if ((v & 0x80) == 0x00) {
            return v & 0x7F;
        }
        if ((v & 0xC0) == 0x80) {
            return ((long) (v & 0x3F) << 8) | readByte();
        }
        if ((v & 0xE0) == 0xC0) {
            return ((long) (v & 0x1F) << 16) | readBigEndian(2);
        }
        if ((v & 0xF0) == 0xE0) {
            return ((long) (v & 0x0F) << 24) | readBigEndian(3);
        }
        return switch (v & 0xFC) {
            case 0xF0 -> readBigEndian(4);
            case 0xF4 -> readBigEndian(8);
            case 0xF8 -> ~readLong();
            default -> ~(long) (v & 0x03);
        };
    }

    /**
     * Copies the next len bytes into dst; when fewer are left, only those are copied.
     */
    public void dataBlock(byte[] dst, int len) {
        int n = Math.min(len, left());
        System.arraycopy(data, offset, dst, 0, n);
        offset += n;
    }

    private long readBigEndian(int bytes) {
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            value = (value << 8) | readByte();
        }
        return value;
    }
}
