/*
 * Each constant carries the lowercase server string, and toString returns it, so String.valueOf
 * and concatenation give the server form rather than the constant name.
 */
package norvivex.plugins.call_queue.entry;

/**
 * The open states of a call request, as the server writes them.
 */
public enum CallQueueStatusType {
    NEW("new"),
    IN_PROGRESS("in_progress");

    private final String value;

    CallQueueStatusType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
