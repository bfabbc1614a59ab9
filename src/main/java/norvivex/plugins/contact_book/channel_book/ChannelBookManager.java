/*
 * Sits between the channel service and its own listeners as a filter. Every channel event updates
 * allChannels, but only channels whose id is in the owner's stored channel book reach the
 * listeners. contacts holds the stored ids and contactList the matching Channel objects;
 * loadContacts rebuilds contactList from allChannels. updateContacts writes the new book to
 * ContactBookSettings, reloads, and sends the listeners an add or a remove for each channel whose
 * membership changed.
 */
package norvivex.plugins.contact_book.channel_book;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.channel.ChannelServiceListener;
import norvivex.plugins.contact_book.ContactBookAction;
import norvivex.plugins.contact_book.ContactBookSettings;

/**
 * Forwards only the channels in the current user's channel book. Every channel is still kept in
 * allChannels, so a channel added to the book later can be shown at once.
 */
public class ChannelBookManager implements ChannelServiceListener {
	/** Id of the user whose book this is, or -1 without a user. */
	private final int ownerId;
	/**
	 * Not final: setListeners swaps the list and replays the current contacts into each new
	 * listener.
	 */
	private List<ChannelServiceListener> listeners;
	/**
	 * Ids from the stored book; an id here whose channel has not reached allChannels has no entry
	 * in contactList until that channel arrives.
	 */
	private Set<Integer> contacts = new HashSet<>();
	private final Set<Channel> contactList = new HashSet<>();
	private final Set<Channel> allChannels = new HashSet<>();

	public ChannelBookManager(User currentUser, List<ChannelServiceListener> listeners) {
		this.ownerId = currentUser != null ? currentUser.getId() : -1;
		this.listeners = listeners;
		// The channels the server sent before the book existed.
		ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
		if (channelPlugin != null) {
			allChannels.addAll(channelPlugin.getChannels());
		}
		loadContacts();
	}

	private void loadContacts() {
		// With no owner the book is empty, so nothing gets forwarded.
		contacts = ownerId >= 0 ? ContactBookSettings.getInstance().getChannelBook(ownerId) : new HashSet<>();
		contactList.clear();
		for (Channel channel : allChannels) {
			if (contacts.contains(channel.getId())) {
				contactList.add(channel);
			}
		}
	}

	@Override
	public void onChannelAdded(Channel channel) {
		allChannels.add(channel);
		// Filtered by stored id, so a book channel that arrives after construction still shows.
		if (contacts.contains(channel.getId())) {
			contactList.add(channel);
			listeners.forEach(l -> l.onChannelAdded(channel));
		}
	}

	@Override
	public void onChannelUpdated(Channel channel) {
		// Updates are forwarded by id alone, without touching either set.
		if (contacts.contains(channel.getId())) {
			listeners.forEach(l -> l.onChannelUpdated(channel));
		}
	}

	@Override
	public void onChannelRemoved(Channel channel) {
		allChannels.remove(channel);
		// remove returns true only if the channel was in the book, so listeners never hear of
		// removing a channel they were not given.
		if (contactList.remove(channel)) {
			listeners.forEach(l -> l.onChannelRemoved(channel));
		}
	}

	@Override
	public void removeAllChannels() {
		allChannels.clear();
		contactList.clear();
		// Forwarded whatever the book holds, so listeners clear as well.
		listeners.forEach(ChannelServiceListener::removeAllChannels);
	}

	public void loadChannels(ChannelServiceListener listener) {
		contactList.forEach(listener::onChannelAdded);
	}

	public Set<Channel> getContactList() {
		return contactList;
	}

	public Set<Channel> getAllChannels() {
		return allChannels;
	}

	/**
	 * Stores the changes, then forwards the channels that entered or left the book.
	 */
	public boolean updateContacts(Map<Channel, ContactBookAction> updatedContacts) {
		if (ownerId < 0) {
			return false;
		}
		// Works on a copy, so contacts stays as loaded until loadContacts replaces it.
		Set<Integer> book = new HashSet<>(contacts);
		updatedContacts.forEach((channel, action) -> {
			if (action == ContactBookAction.ADD) {
				book.add(channel.getId());
				// Added to allChannels so loadContacts can find a channel object that this manager
				// had not received before.
				allChannels.add(channel);
			} else {
				book.remove(channel.getId());
			}
		});
		ContactBookSettings.getInstance().setChannelBook(ownerId, book);
		// Snapshot before the reload for the diff. Example: before {A, B}, after {B, C} means C is
		// added, A is removed and B gets nothing.
		Set<Channel> before = new HashSet<>(contactList);
		loadContacts();
		for (Channel channel : contactList) {
			if (!before.contains(channel)) {
				listeners.forEach(l -> l.onChannelAdded(channel));
			}
		}
		for (Channel channel : before) {
			if (!contactList.contains(channel)) {
				listeners.forEach(l -> l.onChannelRemoved(channel));
			}
		}
		return true;
	}

	public void setListeners(List<ChannelServiceListener> listeners) {
		this.listeners = listeners;
		listeners.forEach(this::loadChannels);
	}
}
