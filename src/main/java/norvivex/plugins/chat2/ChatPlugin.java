/*
 * Chat plugin that ties the message manager, the contact list and the status messages to the
 * service's life cycle. enable registers the plugin as user observer, starts the channel contact
 * source, seeds the channels and hooks the server session, and disable undoes these steps. User
 * events from the service add or remove user contacts on the FX thread, and a connect also asks
 * for the message history. The observable contact list and its change listeners are shared with
 * the channel contact source, and the chat view is built over that same list and the same
 * managers.
 */
package norvivex.plugins.chat2;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.Observable;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.kotlin.utils.custom.controls.buttons.TSPluginToggleButton;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.chat2.contact.Contact;
import norvivex.plugins.chat2.contact.ContactType;
import norvivex.plugins.chat2.contact.listener.ContactsChangeListener;
import norvivex.plugins.chat2.contact.observer.ChannelContactsSourceObserver;
import norvivex.plugins.chat2.message.MessageManager;
import norvivex.plugins.chat2.view.ChatView;
import norvivex.plugins.chat2.message.status_message.StatusMessageManager;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.contact_book.ContactBookManager;
import norvivex.service.NorvivexService;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;
import norvivex.settings.SettingsPresenter;

/**
 * The chat: texts and files to users and channels over the dispatcher link. Its contacts are the
 * other users of the server and the channels of the contact book.
 */
public class ChatPlugin extends Plugin implements NorvivexService.UserObserver {

    /**
     * Returned as the shortcut index and appended to the plugin name through shortcutToString.
     */
    public static final int SHORTCUT = 1;

    private final NorvivexService service;
    private final MessageManager messageManager;
    /**
     * The extractor makes the list fire update events whenever a contact's shownProperty changes,
     * so visibilityUpdate refreshes rows without replacing elements.
     */
    private final ObservableList<Contact> contacts = FXCollections.observableArrayList(
            contact -> new Observable[]{contact.shownProperty()});
    /**
     * Copy-on-write, so adding a listener never disturbs an iteration already in progress.
     */
    private final List<ContactsChangeListener> contactsChangeListeners = new CopyOnWriteArrayList<>();
    private final ChannelContactsSourceObserver channelContacts = new ChannelContactsSourceObserver(contacts, contactsChangeListeners);
    private final StatusMessageManager statusMessageManager = new StatusMessageManager();
    /**
     * Read and written only under this object's monitor; tells whether the manager must be stopped
     * before a restart or on disable.
     */
    private boolean statusMessagesStarted;
    /** Loads the status messages once the server session (REST and events) is up. */
    private final ConnectionServiceListener serverSession = new ConnectionServiceListener() {
        @Override
        public void onConnected() {
            startStatusMessages();
        }
    };
    private ChatView view;

    public ChatPlugin() {
        this(Globals.SERVICE);
    }

    public ChatPlugin(NorvivexService service) {
        this.service = service;
        // The weight is set before the toggle button is created, because the button is built with
        // it.
        mWeight = 400;
        messageManager = new MessageManager(service);
        pluginToggleButton = new TSPluginToggleButton(getName(), Globals.SVG_BUNDLE.getString("chatPluginIcon"), mWeight);
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public void addContactsChangeListener(ContactsChangeListener listener) {
        contactsChangeListeners.add(listener);
    }

    public ObservableList<Contact> getContacts() {
        return contacts;
    }

    @Override
    public Integer getShortcutIndex() {
        return SHORTCUT;
    }

    @Override
    public Node getView() {
        // Built on the first request and reused afterwards.
        if (view == null) {
            view = new ChatView(service, messageManager, statusMessageManager, contacts);
        }
        return view;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return "Chat" + shortcutToString(getShortcutIndex());
    }

    @Override
    public ProtocolHandler getProtocolHandler() {
        return messageManager.getProtocolHandler();
    }

    @Override
    public SettingsPresenter getSettingsView() {
        return null;
    }

    @Override
    public void enable() {
        service.registerObserver(this);
        channelContacts.start();
        // The channel service tells only of later changes; a disabled contact book means all channels.
        ChannelPlugin channels = service.getPluginManager().getPlugin(ChannelPlugin.class);
        // With the contact book enabled, nothing is seeded here.
        if (!ContactBookManager.getInstance().isEnabled() && channels != null) {
            channels.getChannels().forEach(channelContacts::onChannelAdded);
        }
        ConnectionService connectionService = ConnectionPlugin.getConnectionService();
        // The listener is added before the isConnected check, so a session that opens in between
        // is not missed; if both paths fire, startStatusMessages just restarts.
        connectionService.addListener(serverSession);
        if (connectionService.isConnected()) {
            startStatusMessages();
        }
        enabled = true;
    }

    /** On each server session: a load under an earlier session's token is refused, so it loads again. */
    private synchronized void startStatusMessages() {
        // A new session stops the previous run first, so only one run is active at a time.
        if (statusMessagesStarted) {
            statusMessageManager.stop();
        }
        statusMessagesStarted = true;
        statusMessageManager.start(ConnectionPlugin.getConnectionService());
    }

    public StatusMessageManager getStatusMessageManager() {
        return statusMessageManager;
    }

    @Override
    public void disable() {
        enabled = false;
        service.unregisterObserver(this);
        channelContacts.stop();
        ConnectionPlugin.getConnectionService().removeListener(serverSession);
        // Uses the same monitor as startStatusMessages, so a session callback cannot restart the
        // manager between the check and the stop.
        synchronized (this) {
            if (statusMessagesStarted) {
                statusMessagesStarted = false;
                statusMessageManager.stop();
            }
        }
    }

    @Override
    public void onConnected() {
        // Users already known at connect become contacts before the history is requested.
        onUsersAdded(service.getUserManager().getUsers());
        messageManager.requestHistory();
    }

    @Override
    public void onDisconnected() {
        // These lists back the view, so they are cleared on the FX thread; the messages are
        // cleared too, so a new session starts empty.
        Platform.runLater(() -> {
            contacts.clear();
            messageManager.getMessages().clear();
        });
    }

    @Override
    public void onUsersAdded(Collection<User> users) {
        users.forEach(this::onUserAdded);
    }

    @Override
    public void onUserAdded(User user) {
        User me = service.getUserManager().getCurrentUser();
        // The own user never becomes a contact; while the current user is still unknown, the check
        // is skipped and every user is added.
        if (me != null && me.getId() == user.getId()) {
            return;
        }
        // The contact is built off the FX thread; contains compares id and type, so a repeated add
        // of the same user is dropped.
        Contact contact = messageManager.userContact(user.getId());
        Platform.runLater(() -> {
            if (!contacts.contains(contact)) {
                contacts.add(contact);
            }
        });
    }

    @Override
    public void onUserRemoved(User user) {
        // Only USER contacts match, so a channel contact with the same numeric id stays.
        Platform.runLater(() -> contacts.removeIf(c -> c.getType() == ContactType.USER && c.getId() == user.getId()));
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }
}
