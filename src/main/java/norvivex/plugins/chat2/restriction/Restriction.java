/*
 * A single predicate method; MessagesListViewModel keeps exactly the messages for which isValid
 * returns true.
 */
package norvivex.plugins.chat2.restriction;

/**
 * Says which items a chat list shows.
 */
public interface Restriction<T> {
    boolean isValid(T item);
}
