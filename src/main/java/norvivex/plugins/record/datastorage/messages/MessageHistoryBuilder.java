/*
 * A static factory that lets code outside the package create MessageHistory rows through the
 * package-private constructor, passing every value unchecked.
 */
package norvivex.plugins.record.datastorage.messages;

public final class MessageHistoryBuilder {

    private MessageHistoryBuilder() {
    }

    public static MessageHistory build(int serverHash, long id, long date, int source, int target, int targetType,
                                       String attrs, String message) {
        return new MessageHistory(serverHash, id, date, source, target, targetType, attrs, message);
    }
}
