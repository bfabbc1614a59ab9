/*
 * Reads and rewrites each owner's set of user ids in ContactBookSettings; addAll and removeAll
 * read the whole set, change it and write it back.
 */
package norvivex.plugins.contact_book.user_book;

import java.util.Set;
import java.util.function.Consumer;

import norvivex.plugins.contact_book.ContactBookSettings;

/**
 * Stores the user book: the ids of the users each owner keeps as contacts, in the contact book
 * settings of the active profile.
 */
public class UserBookService {

    public void getAll(int ownerId, Consumer<Set<Integer>> onLoaded) {
        // Answers synchronously through the callback, before this method returns.
        onLoaded.accept(ContactBookSettings.getInstance().getUserBook(ownerId));
    }

    public void addAll(int ownerId, Set<Integer> userIds) {
        Set<Integer> book = ContactBookSettings.getInstance().getUserBook(ownerId);
        // Being a Set, an id already in the book stays there once.
        book.addAll(userIds);
        ContactBookSettings.getInstance().setUserBook(ownerId, book);
    }

    public void removeAll(int ownerId, Set<Integer> userIds) {
        Set<Integer> book = ContactBookSettings.getInstance().getUserBook(ownerId);
        book.removeAll(userIds);
        ContactBookSettings.getInstance().setUserBook(ownerId, book);
    }
}
