/*
 * Status message values that Gson fills from the catalogue reply; there are getters only, and
 * copyFrom is the one way to change an object after parsing.
 */
package norvivex.plugins.chat2.message.status_message;

/**
 * A status message a channel can show; its colour as CSS web colour, or empty. Only the accessed
 * ones may be set by this user.
 */
public class StatusMessage {
    private int id;
    private String text;
    private String color;
    private boolean accessed;

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }

    public boolean isAccessed() {
        return accessed;
    }

    /** Takes over the values of another copy of this status message. */
    public void copyFrom(StatusMessage other) {
        // The id is copied too, so the object takes on the other's identity while existing
        // references to it keep working.
        id = other.id;
        text = other.text;
        color = other.color;
        accessed = other.accessed;
    }

    @Override
    public String toString() {
        // A list or combo box cell that shows this object through its default toString displays
        // the text.
        return text;
    }
}
