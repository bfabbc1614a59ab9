/*
 * Pairs each top-level message type with the numeric id sent in a message's type field, and looks
 * a type up by its id.
 */
package norvivex.plugins.maptooljs.externalcontrollers.data;

/**
 * The "type" of a message between the console and the map program.
 */
public enum MessageType {
    LayerUpdate(1),
    UserList(2);

    private final int id;

    MessageType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static MessageType byId(int id) {
        for (MessageType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        // Any id other than 1 or 2 returns null rather than throwing.
        return null;
    }
}
