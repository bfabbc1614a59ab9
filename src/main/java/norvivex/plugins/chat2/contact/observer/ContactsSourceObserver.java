/*
 * Life-cycle pair for a contact source: start begins syncing and stop ends it.
 */
package norvivex.plugins.chat2.contact.observer;

/**
 * Keeps a part of the chat's contact list in step with where those contacts come from.
 */
public interface ContactsSourceObserver {
    void start();

    void stop();
}
