/*
 * Filters user events down to the current user's contact book before passing them on. Contact ids
 * come from UserBookService. init() rebuilds allUsers (every visible user except the current one)
 * and contactList (those whose id is a contact) from the user manager's known users, and later
 * events keep both sets up to date. Events are forwarded only for the current user or a contact.
 * updateContacts writes additions and removals through the service and then calls init() again.
 */
package norvivex.plugins.contact_book.user_book;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.contact_book.ContactBookAction;
import norvivex.plugins.contact_book.ContactBookManager;
import norvivex.service.NorvivexService;

public class UserBookManager implements NorvivexService.UserObserver {
	private final UserBookService service;
	private List<NorvivexService.UserObserver> observers;
	/**
	 * Ids of contacts as loaded by the service; the getAll callback replaces the whole set.
	 */
	private Set<Integer> contacts = new HashSet<>();
	private final Set<User> contactList = new HashSet<>();
	private final Set<User> allUsers = new HashSet<>();
	private final User currentUser;

	public UserBookManager(User currentUser, List<NorvivexService.UserObserver> observers) {
		service = new UserBookService();

		this.observers = observers;
		this.currentUser = currentUser;

		init();
	}

	private void init() {
		contactList.clear();
		allUsers.clear();
		contacts.clear();

		// load the contact list and the users already known; later users come from norvivex messages
		if (currentUser != null) {
			// The loop below reads this.contacts after getAll returns, so it matches against the
			// new ids only if the callback has already run by then.
			service.getAll(currentUser.getId(), contacts -> this.contacts = contacts);
			// The users the server sent before the book was (re)loaded.
			for (User user : Globals.SERVICE.getUserManager().getUsers()) {
				// The current user is kept out of both sets and is forwarded on its own.
				if (user.isVisible() && !user.equals(currentUser)) {
					allUsers.add(user);
					if (contacts.contains(user.getId())) {
						contactList.add(user);
					}
				}
			}
		}
	}

	public void clear() {
		contactList.clear();
		allUsers.clear();
		contacts.clear();
	}

	@Override
	public void onUserAdded(User user) {
		if (user.isVisible()) {
			// The current user is forwarded but never stored in contactList or allUsers.
			if (user.equals(currentUser)) {
				observers.forEach(o -> o.onUserAdded(user));
			} else {
				if (contacts.contains(user.getId())) {
					contactList.add(user);
					observers.forEach(o -> o.onUserAdded(user));
				}
				// Every visible user other than the current one is recorded, contact or not.
				allUsers.add(user);
			}
		}
	}

	@Override
	public void onUsersAdded(Collection<User> users) {
		users.forEach(this::onUserAdded);
	}

	@Override
	public void onUsersIngested(Collection<User> users) {
		// Create a list to trigger onUsersIngested event at the end, but only for effective users
		List<User> forwarded = new ArrayList<>(users.size());
		for (User user : users) {
			// Only deal with visible users
			if (!user.isVisible()) {
				continue;
			}
			if (user.equals(currentUser)) {
				// Always forward current user
				forwarded.add(user);
			} else {
				if (contacts.contains(user.getId())) {
					contactList.add(user);
					// Only forward user when in contact list
					forwarded.add(user);
				}
				// Always add user in allUsers
				allUsers.add(user);
			}
		}

		// One batched call per observer, skipped when no user passed the filter.
		if (!forwarded.isEmpty()) {
			observers.forEach(o -> o.onUsersIngested(forwarded));
		}
	}

	@Override
	public void onUserUpdated(User user) {
		// Matches the current user by identity (==), whereas the add paths use equals().
		if (contacts.contains(user.getId()) || user == currentUser) {
			observers.forEach(o -> o.onUserUpdated(user));
		}
		if (user == currentUser) {
			// An update to the current user also puts that user's channel into the channel book
			// through the singleton.
			ContactBookManager.getInstance().addToChannelBook(user.getChannel());
		}
	}

	@Override
	public void onUserRemoved(User user) {
		// Whether to forward is decided before the user leaves contactList.
		if (contactList.contains(user) || user == currentUser) {
			observers.forEach(o -> o.onUserRemoved(user));
		}
		contactList.remove(user);
		allUsers.remove(user);
	}

	/**
	 * An ADD for a user already in contactList and a REMOVE for one not in it are dropped.
	 * Example: {a: ADD, b: REMOVE} with only b listed sends a's id to addAll and b's id to
	 * removeAll. init() reloads even when the map is empty, and the method always returns true.
	 */
	public boolean updateContacts(Map<User, ContactBookAction> updatedContacts) {
		Set<User> listToAdd = new HashSet<>();
		Set<User> listToRemove = new HashSet<>();

		updatedContacts.forEach((k, v) -> {
			if (v == ContactBookAction.ADD && !contactList.contains(k)) {
				// newly added item (to be added to database)
				listToAdd.add(k);
			} else if (v == ContactBookAction.REMOVE && contactList.contains(k)) {
				// existing item marked to be removed (from database)
				listToRemove.add(k);
			}
		});

		// update database
		if (listToAdd.size() != 0) {
			service.addAll(currentUser.getId(), listToAdd.stream().map(User::getId).collect(Collectors.toSet()));
		}
		if (listToRemove.size() != 0) {
			service.removeAll(currentUser.getId(), listToRemove.stream().map(User::getId).collect(Collectors.toSet()));
		}

		init();
		return true;
	}

	public Set<User> getContactList() {
		return contactList;
	}

	public Set<User> getAllUsers() {
		return allUsers;
	}

	/**
	 * Replaces the observer list and at once sends each observer the current user and the whole
	 * contact list.
	 */
	public void setObservers(List<NorvivexService.UserObserver> observers) {
		this.observers = observers;
		observers.forEach(observer -> {
			observer.onUserAdded(currentUser);
			observer.onUsersAdded(contactList);
		});
	}

	/**
	 * Does the same first push as setObservers for a single observer, without keeping it.
	 */
	public void loadUsers(NorvivexService.UserObserver observer) {
		observer.onUserAdded(currentUser);
		observer.onUsersAdded(contactList);
	}
}
