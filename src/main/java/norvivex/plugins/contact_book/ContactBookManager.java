/*
 * Singleton that sits between UI observers and the live user and channel sources, and decides
 * whether they see everything or only the contact book. The two inner managers, UserBookManager
 * and ChannelBookManager, stay registered on the user manager, the global service and the channel
 * plugin. They filter events down to contacts and forward them to the shared userObservers and
 * channelListeners lists. When the book is enabled, outside observers get events only through
 * those managers. When it is disabled, the managers forward to empty lists and outside observers
 * are registered straight on the sources. enableProperty mirrors the stored setting.
 */
package norvivex.plugins.contact_book;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;

import norvivex.Globals;
import norvivex.dc.MainWindowController;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.channel.ChannelServiceListener;
import norvivex.plugins.contact_book.channel_book.ChannelBookManager;
import norvivex.plugins.contact_book.user_book.UserBookManager;
import norvivex.service.NorvivexService;

public class ContactBookManager {
	private NorvivexService.UserManager userManager;
	private final ChannelPlugin channelPlugin;
	private UserBookManager userBookManager;
	private ChannelBookManager channelBookManager;
	private static ContactBookManager instance;
	private final ContactBookSettings settings;
	/**
	 * Observers registered through this class. The inner managers feed them while the book is
	 * enabled; while it is disabled they are registered directly on the sources.
	 */
	private final List<NorvivexService.UserObserver> userObservers;
	private final List<ChannelServiceListener> channelListeners;
	private final BooleanProperty enableProperty = new SimpleBooleanProperty(false);

	public ReadOnlyBooleanProperty enableProperty() {
		return enableProperty;
	}

	private ContactBookManager() {
		userManager = Globals.SERVICE.getUserManager();
		this.channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
		this.userObservers = FXCollections.observableArrayList();
		this.channelListeners = FXCollections.observableArrayList();

		settings = ContactBookSettings.getInstance();
		enableProperty.setValue(settings.isContactBookEnabled());

		this.userBookManager = new UserBookManager(userManager.getCurrentUser(), userObservers);
		this.channelBookManager = new ChannelBookManager(userManager.getCurrentUser(), channelListeners);
		// While disabled, the managers keep their registrations but forward to empty lists, so
		// outside observers, which are then registered on the sources directly, do not also get
		// the filtered events.
		if (!isEnabled()) {
			userBookManager.setObservers(Collections.emptyList());
			channelBookManager.setListeners(Collections.emptyList());
		}

		userManager.registerUserObserver(userBookManager);
		Globals.SERVICE.registerObserver(userBookManager);
		channelPlugin.addListener(channelBookManager);
	}

	public static synchronized ContactBookManager getInstance() {
		if (instance == null) {
			instance = new ContactBookManager();
		}
		return instance;
	}

	/**
	 * Detaches the inner managers from their sources and drops the singleton, so the next
	 * getInstance() builds a fresh one. disable() runs first and also writes false to the stored
	 * setting.
	 */
	public static void stop() {
		if (instance != null) {
			// disable first
			instance.disable();

			instance.userManager.unregisterUserObserver(instance.userBookManager);
			Globals.SERVICE.unregisterObserver(instance.userBookManager);
			instance.channelPlugin.removeListener(instance.channelBookManager);

			// remove all references
			instance.userBookManager = null;
			instance.channelBookManager = null;
			instance.userManager = null;
			instance = null;
		}
	}

	public static void start() {
		// The constructor never calls enable(); only this stored-setting check does.
		if (getInstance().settings.isContactBookEnabled()) {
			getInstance().enable();
		}
	}

	/**
	 * The observer is always recorded. When enabled, the user book sends it the current user and
	 * the contacts at once; otherwise it is registered on the user manager itself. On this path it
	 * is not registered with Globals.SERVICE.
	 */
	public void registerUserObserver(NorvivexService.UserObserver observer) {
		userObservers.add(observer);

		if (isEnabled()) {
			userBookManager.loadUsers(observer);
		} else if (userManager != null) {
			userManager.registerUserObserver(observer);
		}
	}

	public void addChannelListener(ChannelServiceListener listener) {
		channelListeners.add(listener);

		if (isEnabled()) {
			channelBookManager.loadChannels(listener);
		} else {
			channelPlugin.addListener(listener);
		}
	}

	public void unregisterUserObserver(NorvivexService.UserObserver observer) {
		// Null means remove all. Direct registrations on the user manager and the global service
		// only exist while the book is disabled, so only then are they undone.
		if (observer == null) {
			if (!isEnabled() && userManager != null) {
				userObservers.forEach(userManager::unregisterUserObserver);
				userObservers.forEach(Globals.SERVICE::unregisterObserver);
			}
			userObservers.clear();
		} else {
			userObservers.remove(observer);
			if (!isEnabled() && userManager != null) {
				userManager.unregisterUserObserver(observer);
				Globals.SERVICE.unregisterObserver(observer);
			}
		}
	}

	public void removeChannelListener(ChannelServiceListener listener) {
		channelListeners.remove(listener);
		if (!isEnabled()) {
			channelPlugin.removeListener(listener);
		}
	}

	public Set<User> getUserContactList() {
		// Returns a new empty set once stop() has dropped the user book.
		return (userBookManager == null) ? new HashSet<>() : userBookManager.getContactList();
	}

	public Set<User> getAllUsers() {
		return userBookManager.getAllUsers();
	}

	public Set<Channel> getChannelContactList() {
		return channelBookManager.getContactList();
	}

	public Set<Channel> getAllChannels() {
		return channelBookManager.getAllChannels();
	}

	/**
	 * Always returns true. An empty map skips both the reload and the re-registration.
	 */
	public boolean updateUserBook(Map<User, ContactBookAction> changes) {
		if (!changes.isEmpty()) {
			userBookManager.updateContacts(changes);

			// re-register userObserver
			userManager.unregisterUserObserver(userBookManager);
			Globals.SERVICE.unregisterObserver(userBookManager);
			userManager.registerUserObserver(userBookManager);
			Globals.SERVICE.registerObserver(userBookManager);
		}
		return true;
	}

	public boolean updateChannelBook(Map<Channel, ContactBookAction> changes) {
		if (!changes.isEmpty()) {
			channelBookManager.updateContacts(changes);

			// re-register channel listener
			channelPlugin.removeListener(channelBookManager);
			channelPlugin.addListener(channelBookManager);
		}
		return true;
	}

	public void addToChannelBook(Channel channel) {
		if (channel == null)
			return;

		Map<Channel, ContactBookAction> channelEntry = new HashMap<>();
		channelEntry.put(channel, ContactBookAction.ADD);
		updateChannelBook(channelEntry);
	}

	public void addToUserBook(int userId) {
		// first check the users already known to the user book,
		User newUser = userBookManager.getAllUsers().stream().filter(user -> user.getId() == userId).findAny().orElse(null);
		if (newUser == null) {
			// then check globally
			newUser = userManager.getUser(userId);
		}
		addToUserBook(newUser);
	}

	public void addToUserBook(User user) {
		if (user == null)
			return;

		// Ignored while disabled, so the user book only changes when enabled; addToChannelBook has
		// no such check.
		if (isEnabled()) {
			Map<User, ContactBookAction> userEntry = new HashMap<>();
			userEntry.put(user, ContactBookAction.ADD);
			updateUserBook(userEntry);
		}
	}

	/**
	 * Stores the setting, then reloads and re-attaches the inner managers. The managers are not
	 * given userObservers and channelListeners here; refreshAllObservers() does that.
	 */
	public void enable() {
		settings.setContactBookEnabled(true);
		enableProperty.setValue(true);

		// disable() dropped the user book and detached both books: load it again and re-attach them.
		userBookManager.updateContacts(Collections.emptyMap());
		userManager.unregisterUserObserver(userBookManager);
		userManager.registerUserObserver(userBookManager);
		channelPlugin.removeListener(channelBookManager);
		channelPlugin.addListener(channelBookManager);

		// From here on, outside observers are fed only through the inner managers, so their direct
		// registrations on the sources are removed.
		userObservers.forEach(Globals.SERVICE::unregisterObserver);
		userObservers.forEach(userManager::unregisterUserObserver);
		channelListeners.forEach(channelPlugin::removeListener);

		if (MainWindowController.getInstance() != null) {
			MainWindowController.getInstance().setContactBookIndicator(true);
		}
	}

	/**
	 * Outside observers are not registered back on the sources here; refreshAllObservers() does
	 * that. userBookManager stays registered on Globals.SERVICE.
	 */
	public void disable() {
		settings.setContactBookEnabled(false);
		enableProperty.setValue(false);

		userBookManager.setObservers(Collections.emptyList());
		channelBookManager.setListeners(Collections.emptyList());

		channelPlugin.removeListener(channelBookManager);

		if (MainWindowController.getInstance() != null) {
			MainWindowController.getInstance().setContactBookIndicator(false);
		}

		userManager.unregisterUserObserver(userBookManager);
		// Empties the cached sets; enable() reloads them through updateContacts with an empty map.
		userBookManager.clear();
	}

	/**
	 * Tells every observer to drop its users and channels. After a one-second pause on a
	 * background thread, it feeds them again on the JavaFX thread through the route that matches
	 * the current state.
	 */
	public void refreshAllObservers() {
		userObservers.forEach(NorvivexService.UserObserver::removeAllUsers);
		channelListeners.forEach(ChannelServiceListener::removeAllChannels);

		new Thread(() -> {
			// An interrupt only cuts the wait short; the re-feed still runs.
			try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
			Platform.runLater(() -> {
				// isEnabled() is read when the delayed task runs, not when refreshAllObservers()
				// was called.
				if (isEnabled()) {
					// Each observer straight away gets the current user and the whole contact
					// list.
					userBookManager.setObservers(userObservers);
					channelBookManager.setListeners(channelListeners);
				} else {
					channelListeners.forEach(channelPlugin::addListener);
					if (userManager != null) {
						userObservers.forEach(userManager::registerUserObserver);
					}
					userObservers.forEach(Globals.SERVICE::registerObserver);
				}
			});
		}).start();
	}

	public boolean isEnabled() {
		return enableProperty.get();
	}
}
