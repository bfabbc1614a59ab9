/*
 * Mirrors the contact book's channels into a caller-owned observable contact list and reports
 * additions and renames to the caller's listeners. start registers with ContactBookManager, which
 * then calls onChannelAdded, onChannelUpdated and onChannelRemoved; each added channel is also
 * subscribed to directly, so its field changes arrive through onChannelChanged. All of these find
 * the contact by id and CHANNEL type, then create, refresh or remove it. stop undoes both kinds of
 * subscription and empties the shared listener and contact lists.
 */
package norvivex.plugins.chat2.contact.observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.StringUtils;

import norvivex.model.Channel;
import norvivex.model.ChannelChangeListener;
import norvivex.plugins.channel.ChannelServiceListener;
import norvivex.plugins.chat2.contact.Contact;
import norvivex.plugins.chat2.contact.ContactType;
import norvivex.plugins.chat2.contact.listener.ContactsChangeListener;
import norvivex.plugins.contact_book.ContactBookManager;

public class ChannelContactsSourceObserver implements ContactsSourceObserver, ChannelServiceListener, ChannelChangeListener {

    /**
     * Shared with the caller; lookups match on id and CHANNEL type together, so an entry of
     * another type with the same id is never touched here.
     */
    private final ObservableList<Contact> contacts;
    private final List<ContactsChangeListener> listeners;

    public ChannelContactsSourceObserver(ObservableList<Contact> contacts, List<ContactsChangeListener> listeners) {
        this.contacts = contacts;
        this.listeners = listeners;
    }

    @Override
    public void start() {
        ContactBookManager contactBookManager = ContactBookManager.getInstance();
        contactBookManager.addChannelListener(this);
    }

    @Override
    public void stop() {
        ContactBookManager contactBookManager = ContactBookManager.getInstance();
        contactBookManager.removeChannelListener(this);
        // Every channel was subscribed in onChannelAdded, so each must be detached here or it
        // would keep calling onChannelChanged after stop.
        contactBookManager.getChannelContactList().forEach(c -> c.removeChannelChangeListener(this));
        // This empties the list object the caller passed in, not a copy.
        listeners.clear();
        Platform.runLater(contacts::clear);
    }

    @Override
    public void onChannelAdded(Channel channel) {

        if (channel == null) {
            return;
        }

        Contact c = null;
        // Reusing an existing contact for the id keeps a repeated add from producing a second
        // entry for the same channel.
        c = getContact(channel.getId());

        // create new one
        c = c == null? buildContact(channel) : c;

        if (!contacts.contains(c)) {
            contacts.add(c);

            notifyContactAdded(c);
        }

        // subscribe
        channel.addChannelChangeListener(this);

    }

    @Override
    public void onChannelUpdated(Channel channel) {
        Contact c = getContact(channel.getId());
        if (c != null) {
            updateContact(c, channel);
        }
    }

    @Override
    public void onChannelRemoved(Channel channel) {
        // Unsubscribe before removal so no further change callbacks target a contact that is gone.
        channel.removeChannelChangeListener(this);

        Contact c = getContact(channel.getId());

        if (c != null) {
            removeContact(c);
        }
    }

    @Override
    public void removeAllChannels() {

    }

    @Override
    public void onChannelChanged(Channel channel, int field) {
        // Both the lookup and the update are deferred to the JavaFX thread, so the contact list is
        // only touched there on this path.
        Platform.runLater(()->{
            Contact c = getContact(channel.getId());

            if (c != null) {
                updateContact(c, channel);
            }
        });
    }

    private Contact getContact(long id) {
        // Linear scan over a snapshot copy that returns the first match, or null when none
        // matches.
        for (Contact contact : new ArrayList<>(contacts)) {

            if (contact.getId() == id && contact.getType() == ContactType.CHANNEL) {
                return contact;
            }
        }
        return null;
    }

    private Contact buildContact(Channel channel) {
        Contact contact = new Contact();
        contact.setType(ContactType.CHANNEL);

        updateContact(contact, channel);

        return contact;
    }

    private void updateContact(Contact contact, Channel channel) {
        if (contact != null && channel != null) {

            // Compared before the name is overwritten and null-safe. When buildContact calls this
            // for a new contact, listeners can get an update event before onChannelAdded sends the
            // add event.
            boolean renamed = !StringUtils.equals(contact.getName(), channel.getName());

            contact.setId(channel.getId());
            contact.setName(channel.getName());
            contact.setMembersCount(channel.getUserCount());

            contact.visibilityUpdate();

            // notify listener for rename
            if (renamed) {
                notifyContactRenamed(contact);
            }

        }
    }

    private void removeContact(Contact c) {
        contacts.remove(c);
    }

    private void notifyContactAdded(Contact contact) {
        // Each listener gets its own one-element set holding the contact.
        for(ContactsChangeListener listener : listeners) {
            listener.onContactsAdded(Collections.singleton(contact));
        }
    }

    private void notifyContactRenamed(Contact c) {
        // validate
        if (c == null) {
            return;
        }

        for(ContactsChangeListener listener : listeners) {
            listener.onContactsUpdated(Collections.singleton(c));
        }
    }
}
