/*
 * Maps each message kind to the fixed numeric id that frame headers carry; fromId is the reverse
 * lookup used when a frame is read.
 */
package norvivex.service;

/**
 * Kinds of message on the dispatcher link. The id is what a frame header carries (see
 * {@link MessageFraming}); each kind is one message of de.vontis.vontis.NorvivexProto.
 */
public enum MessageType {
    Authenticate(1),
    Reject(2),
    ServerSync(3),
    Ping(4),
    ServerConfig(5),
    ChannelState(6),
    ChannelRemove(7),
    UserState(8),
    PttRequest(9),
    PttState(10),
    VoicePacket(11),
    CallReq(12),
    Notification(13),
    TAMessage(14),
    TAMessageList(15);

    /**
     * The wire id differs from ordinal() (Authenticate is ordinal 0 but id 1), so fromId compares
     * this field.
     */
    private final int id;

    MessageType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The type with the given id, or null for an unknown id. */
    public static MessageType fromId(int id) {
        // A linear scan over the constants; the ids are distinct, so at most one matches.
        for (MessageType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
