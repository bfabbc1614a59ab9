/*
 * Single-method source of the current user's own chat contact.
 */
package norvivex.plugins.chat2.contact;

/**
 * Gives the chat the contact of the logged-in user.
 */
public interface ContactsProvider {
    Contact getCurrentUserContact();
}
