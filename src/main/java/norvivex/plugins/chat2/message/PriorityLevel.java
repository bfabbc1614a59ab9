/*
 * Maps each chat priority to a fixed int from 0 to 2, read through getId; nothing here turns an
 * int back into a level.
 */
package norvivex.plugins.chat2.message;

/**
 * Priority of a chat message; the id is the value sent as the text message type.
 */
public enum PriorityLevel {
    NORMAL(0),
    EVENT(1),
    EMERGENCY(2);

    private final int id;

    PriorityLevel(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
