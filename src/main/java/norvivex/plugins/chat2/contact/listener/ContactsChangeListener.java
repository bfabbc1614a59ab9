/*
 * Callback pair for contact list changes: one for newly added contacts, one for existing contacts
 * that changed.
 */
package norvivex.plugins.chat2.contact.listener;

import java.util.Collection;

import norvivex.plugins.chat2.contact.Contact;

/**
 * Told when contacts join the chat's contact list or change (e.g. are renamed).
 */
public interface ContactsChangeListener {
    void onContactsAdded(Collection<Contact> contacts);

    void onContactsUpdated(Collection<Contact> contacts);
}
