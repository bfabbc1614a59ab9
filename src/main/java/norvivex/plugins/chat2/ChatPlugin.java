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
import norvivex.plugins.contact_book.ContactBookManager;
import norvivex.service.NorvivexService;
import norvivex.settings.SettingsPresenter;

/**
 * The chat: texts and files to users and channels over the dispatcher link. Its contacts are the
 * other users of the server and the channels of the contact book.
 */
public class ChatPlugin extends Plugin implements NorvivexService.UserObserver {

    public static final int SHORTCUT = 4;

    private final NorvivexService service;
    private final MessageManager messageManager;
    private final ObservableList<Contact> contacts = FXCollections.observableArrayList(
            contact -> new Observable[]{contact.shownProperty()});
    private final List<ContactsChangeListener> contactsChangeListeners = new CopyOnWriteArrayList<>();
    private final ChannelContactsSourceObserver channelContacts = new ChannelContactsSourceObserver(contacts, contactsChangeListeners);
    private ChatView view;

    public ChatPlugin() {
        this(Globals.SERVICE);
    }

    public ChatPlugin(NorvivexService service) {
        this.service = service;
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
        if (view == null) {
            view = new ChatView(service, messageManager, contacts);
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
        if (!ContactBookManager.getInstance().isEnabled() && channels != null) {
            channels.getChannels().forEach(channelContacts::onChannelAdded);
        }
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
        service.unregisterObserver(this);
        channelContacts.stop();
    }

    @Override
    public void onConnected() {
        onUsersAdded(service.getUserManager().getUsers());
        messageManager.requestHistory();
    }

    @Override
    public void onDisconnected() {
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
        if (me != null && me.getId() == user.getId()) {
            return;
        }
        Contact contact = messageManager.userContact(user.getId());
        Platform.runLater(() -> {
            if (!contacts.contains(contact)) {
                contacts.add(contact);
            }
        });
    }

    @Override
    public void onUserRemoved(User user) {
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
