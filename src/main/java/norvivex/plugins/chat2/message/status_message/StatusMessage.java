package norvivex.plugins.chat2.message.status_message;

/**
 * A status message a channel can show; its colour as CSS web colour, or empty.
 */
public class StatusMessage {
    private String color;

    public String getColor() {
        return color;
    }
}
