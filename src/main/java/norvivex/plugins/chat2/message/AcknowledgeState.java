/*
 * Delivery states in increasing order; declaration order matches id order, which
 * MessageManager.stateBelow relies on.
 */
package norvivex.plugins.chat2.message;

/**
 * How far a sent message got: the server took it, the receiver's console got it, the receiver read
 * it, the receiver acknowledged it. The id is the value on the link.
 */
public enum AcknowledgeState {
    SENT(1),
    SEEN(2),
    READ(3),
    ACKNOWLEDGED(4);

    private final int id;

    AcknowledgeState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The state with the given id, or null for none. */
    public static AcknowledgeState fromId(int id) {
        // Linear scan over the four states: 3 gives READ, while 0 or 9 give null.
        for (AcknowledgeState state : values()) {
            if (state.id == id) {
                return state;
            }
        }
        return null;
    }
}
