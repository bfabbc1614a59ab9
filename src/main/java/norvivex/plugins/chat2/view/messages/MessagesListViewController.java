/*
 * Drives the chat message list: build creates the view and a model over the message manager and
 * wires this controller into the view, after which init binds the model's sorted items to the view
 * and listens for read-message info. The visible messages follow the selected contact through a
 * filter restriction, and the same selected contact decides which read notifications scroll the
 * list. A selection mode, entered by onStartSelectMessages, lets messages be queued by id and then
 * deleted through the message manager, subject to the current user's config. The remaining
 * handlers serve cell actions: search highlighting, links, map markers for coordinate texts,
 * acknowledge steps, attachment download and delete, copy and quote.
 */
package norvivex.plugins.chat2.view.messages;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.collections.transformation.SortedList;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.bridge.BridgePlugin;
import norvivex.plugins.chat2.contact.Contact;
import norvivex.plugins.chat2.contact.ContactsProvider;
import norvivex.plugins.chat2.message.AcknowledgeState;
import norvivex.plugins.chat2.message.Message;
import norvivex.plugins.chat2.message.MessageManager;
import norvivex.plugins.chat2.message.PriorityLevel;
import norvivex.plugins.chat2.message.restriction.ImpossibleMessagesRestriction;
import norvivex.plugins.chat2.message.restriction.SelectedContactMessagesRestriction;
import norvivex.plugins.chat2.restriction.Restriction;
import norvivex.plugins.chat2.thumbnails.ThumbnailEntity;
import norvivex.plugins.maptooljs.MapToolJSPlugin;
import norvivex.plugins.maptooljs.util.MapLayerUtil;
import norvivex.plugins.osm.OsmMapPlugin;
import norvivex.plugins.osm.OsmMapView;
import norvivex.plugins_common.local_map.position.GpsPosition;

public class MessagesListViewController {
    private static final Logger logger = LoggerFactory.getLogger(MessagesListViewController.class.getName());

    private MessagesListView view;
    private MessagesListViewModel model;
    private MessagesListViewControllerDelegate delegate;
    private MessageManager messageManager;
    private ContactsProvider contactsProvider;
    private Contact selectedContact;
    private Contact currentUserContact;
    /**
     * Set by onStartSelectMessages and cleared by cancelDeletingMessages; while false,
     * addMessageToDeleteQueue ignores messages.
     */
    private boolean canSelectedFlag = false;


    /**
     * Messages picked for deletion, keyed by message id, so picking the same message twice keeps
     * one entry.
     */
    private ConcurrentHashMap<Integer, Message> deletingMessageQueue = new ConcurrentHashMap<Integer, Message>();

    /**
     * The view gets this controller only after the controller is built; init must still be called
     * to bind the items.
     */
    public static MessagesListViewController build(
      MessagesListViewControllerDelegate delegate,
      MessageManager messageManager,
      ContactsProvider contactsProvider
    ) {
        MessagesListView view = new MessagesListView();
        MessagesListViewModel model = new MessagesListViewModel(messageManager);
        MessagesListViewController controller = new MessagesListViewController(view, model, delegate, messageManager, contactsProvider);
        view.setController(controller);

        return controller;
    }

    public void onStartSelectMessages(){
        if (view == null) {
            return;
        }

        // The style class is added only once, but the delegate is notified and the view refreshed
        // on every call.
        if (!view.getStyleClass().contains("selected-start")) {
            view.getStyleClass().add("selected-start");
            canSelectedFlag = true;
        }
        delegate.startMessagesSelect();
        update();
    }


    public void cancelDeletingMessages(){
        if (view == null) {
            return;
        }
        view.getStyleClass().remove("selected-start");
        canSelectedFlag = false;
        deselectAllMessages();
    }

    public void selectAllMessages(){
        view.selectAllMessages();
    }

    public void deselectAllMessages(){
        view.deselectAllMessages();
    }

    /**
     * Marks the message through its select-to-delete property as well as queueing it; ignored
     * unless selection mode is on.
     */
    public void addMessageToDeleteQueue (Message message) {
        if (!canSelectedFlag) {
            return;
        }
        deletingMessageQueue.put(message.getId(), message);
        message.getSelectToDeleteProperty().set(true);
    }

    public void deleteMessageFromDeleteQueue (Message message) {
        deletingMessageQueue.remove(message.getId());
        message.getSelectToDeleteProperty().set(false);
    }

    public void deleteSelected(){
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        // Sends one delete request per queued message the config allows; a missing ms_d or ms_od
        // counts as "0". Worked cases: with ms_d "1" every message is sent; with ms_d "0" and
        // ms_od "0" none is; with ms_d "0" and ms_od "1" only messages whose sender id equals the
        // current user's id are sent.
        for (Map.Entry<Integer, Message> value : deletingMessageQueue.entrySet()) {
            // Skip messages the current user's configuration does not allow deleting
            if (currentUser.getConfigOrDefault("ms_d", "0").equals("0") &&
                   (currentUser.getConfigOrDefault("ms_od", "0").equals("0") ||
                            (currentUser.getConfigOrDefault("ms_od", "0").equals("1") &&
                              value.getValue().getSender().getId() != currentUser.getId()))){
                continue;
            }
            messageManager.sendDeleteMessage(value.getValue().getId());
        }
    }

    public MessagesListViewController(
      MessagesListView view,
      MessagesListViewModel model,
      MessagesListViewControllerDelegate delegate,
      MessageManager messageManager,
      ContactsProvider contactsProvider
    ) {
        this.view = view;
        this.model = model;
        this.delegate = delegate;
        this.messageManager = messageManager;
        this.contactsProvider = contactsProvider;
    }

    /**
     * Must run after build: it binds the view to the model's sorted items and registers a listener
     * for read-message info.
     */
    public void init() {
        view.setItems(model.getItems());
        logger.info(String.format("init messages:%s", model.getItems().size()));

        messageManager.addReadMessageInfoListener(messages -> {
            boolean needToScroll = false;
            if (messages == null) {
                return;
            }
            // Only messages whose sender or receiver equals the selected contact count; the first
            // such new message is marked not new and ends the loop, which triggers one scroll to
            // the end. With no contact selected nothing is scrolled.
            for (Message message : messages) {
                if (selectedContact == null) {
                    continue;
                }

                if (!selectedContact.equals(message.getReceiver()) &&
                    !selectedContact.equals(message.getSender())) {
                    continue;
                }

                if (message.isNew()) {
                    message.setIsNew(false);
                    needToScroll = true;
                    break;
                }
            }

            if (needToScroll) {
                scrollToLastMessage();
            }

            logger.info(String.format("init ReadMessageInfoListener:%s", messages.size()));
        });
    }

    public void scrollToLastMessage() {
        // An empty list gives -1, so nothing is scrolled.
        int lastIndex = model.getItems().size() - 1;
        if (lastIndex >= 0) {
            view.scrollTo(lastIndex);
        }
    }

    public ThumbnailEntity getThumbnail(String hash) {
       return messageManager.getThumbnail(hash);
    }

    public void reDownloadPreview(Message message) {
        messageManager.reDownloadPreview(message);
    }

    /**
     * Highlights the search string only in the cell showing the delegate's last found message, at
     * the index from the search result; every other cell, and every cell when the search string is
     * blank or there is no hit, has its highlight cleared with null and 0.
     */
    public void onMessageCellUpdate(MessageCell cell, Message message) {
        String searchString = delegate.getSearchString();
        Message lastFoundMessage = delegate.getSearchResult().getItem();

        if (lastFoundMessage == null || StringUtils.isBlank(searchString) || !message.equals(lastFoundMessage)) {
            cell.highlightText(null, 0);
            return;
        }

        if (message.equals(lastFoundMessage)) {
            cell.highlightText(searchString, delegate.getSearchResult().getIndex());
        }
    }

    public void onMessageLinkClicked(String link) {
        String resultLink;
        if (link.regionMatches(true, 0, "http://", 0, 7) || link.regionMatches(true, 0, "https://", 0, 8)) {
            resultLink = link;
        } else {
            resultLink = "http://" + link;
        }

        // Without desktop support or the browse action the click does nothing; an invalid URI or a
        // browse failure only prints a stack trace.
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                desktop.browse(new URI(resultLink));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Only emergency or event messages that have an event type and coordinates found in their text
     * place a map marker.
     */
    public void onMessageTextClicked(Message message) {
        if (message.getPriorityLevel() != PriorityLevel.EMERGENCY
             && message.getPriorityLevel() != PriorityLevel.EVENT) {
            return;
        }
        if(message.getEmergencyEventType() == null) {
            return;
        }

        GpsPosition gpsPosition = MapLayerUtil.parseTextForCoordinates(message.getText());
        if (gpsPosition == null) {
            return;
        }

        MapToolJSPlugin mapToolJSPlugin = Globals.SERVICE.getPluginManager().getPlugin(MapToolJSPlugin.class);
        OsmMapPlugin osmMapPlugin = Globals.SERVICE.getPluginManager().getPlugin(OsmMapPlugin.class);
        User user = Globals.SERVICE.getUserManager().getUser(message.getSender().getId());
        // An unknown sender is shown by its numeric id as the name, and isCurrentUser is then
        // false.
        String userName = user != null ? user.getName() : String.format("%d", message.getSender().getId());
        String description = message.getText();
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        boolean isCurrentUser = currentUser != null && user != null && currentUser.getId() == user.getId();
        boolean isRadio = !BridgePlugin.isUserFromServer(user);

        // MapToolJS takes precedence; the OSM map is used only when MapToolJS is disabled, and
        // only then is focus moved to it. If neither is enabled nothing happens.
        if (mapToolJSPlugin.isEnabled()) {
            mapToolJSPlugin.addMarker(gpsPosition, userName, description, true, isCurrentUser, isRadio);
        } else if (osmMapPlugin.isEnabled()) {
            ((OsmMapView) osmMapPlugin.getView()).addMarker(gpsPosition, userName, description, true, isCurrentUser, isRadio);
            Globals.FOCUS_PROVIDER.setFocused(OsmMapPlugin.class);
        }
    }

    /**
     * Each click requests the next acknowledge step: none, then SENT, SEEN, READ, ACKNOWLEDGED;
     * from ACKNOWLEDGED no request is sent, and the message's own state is not changed here.
     */
    public void onMessageAcknowledgeIconClicked(Message message) {
        if (message.getAcknowledgeState() == null) {
            messageManager.sendAcknowledgeState(AcknowledgeState.SENT, message.getId());
        } else if (message.getAcknowledgeState() == AcknowledgeState.SENT) {
            messageManager.sendAcknowledgeState(AcknowledgeState.SEEN, message.getId());
        } else if (message.getAcknowledgeState() == AcknowledgeState.SEEN) {
            messageManager.sendAcknowledgeState(AcknowledgeState.READ, message.getId());
        } else if (message.getAcknowledgeState() == AcknowledgeState.READ) {
            messageManager.sendAcknowledgeState(AcknowledgeState.ACKNOWLEDGED, message.getId());
        }
    }

    public void onDownloadAttachment(Message message, Window window) {
        File userHomeDir = new File(System.getProperty("user.home"));

        String fileName = message.getFileName();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save file");
        fileChooser.setInitialDirectory(userHomeDir);
        fileChooser.setInitialFileName(fileName);

        // Offers a filter for the text after the last dot, e.g. "report.tar.gz" yields "gz" with
        // pattern "*.gz"; a name without a dot gets no filter.
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex >= 0) {
            String extension = fileName.substring(dotIndex + 1);
            fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(extension, "*."+extension)
            );
        }

        // A cancelled dialog returns null and nothing is downloaded.
        File file = fileChooser.showSaveDialog(window);

        if (file != null) {
            messageManager.downloadFile(file, message, success -> {
                if (success) {
                    // After a successful download the file is revealed on the JavaFX thread with
                    // the platform's own command; a failed download shows nothing.
                    Platform.runLater(() -> {
                        String[] command = null;
                        if (System.getProperty("os.name").toLowerCase().contains("win")) {
                            // Explorer expects backslashes, so every "/" in the path becomes "\".
                            // xdg-open on Linux opens the file itself rather than its folder;
                            // systems matching none of the three names fall back to Desktop.open.
                            command = new String[] {"explorer.exe", "/select,", file.getPath().replaceAll("/", "\\\\")};
                        } else if (System.getProperty("os.name").toLowerCase().contains("lin")) {
                            command = new String[] {"xdg-open", file.getPath()};
                        } else if (System.getProperty("os.name").toLowerCase().contains("mac")) {
                            command = new String[] {"open", "-R", file.getPath()};
                        }
                        if (command != null) {
                            try {
                                // waitFor makes the handler wait until the command exits; IO or
                                // interrupt errors are only printed.
                                Process proc = Runtime.getRuntime().exec(command);
                                proc.waitFor();
                            } catch (IOException | InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            try {
                                Desktop desktop = Desktop.getDesktop();
                                desktop.open(file);
                            } catch (IOException  ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    public void onDeleteAttachment(Message message) {
        messageManager.deleteFile(message);
    }

    public void onSearchEnabled() {
        view.refresh();
    }

    /**
     * A null search result only refreshes the view without scrolling.
     */
    public void onSearchMessageDone(Message message) {
        view.refresh();
        if (message != null) {
            view.scrollTo(message);
        }
    }

    public void onCopy(Message message) {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        // A null message leaves the clipboard unchanged.
        if(message != null) {
            content.putString(message.getText());
            clipboard.setContent(content);
        }
    }

    public void onQuote(Message message) {
        delegate.onQuote(message);
    }

    public SortedList<Message> getSortedMessages() {
        return model.getItems();
    }

    /**
     * Scrolls to the end after each filter change, so the last item of the newly filtered list is
     * shown.
     */
    public void setFilterRestriction(Restriction<Message> restriction) {
        model.setFilterRestriction(restriction);
        scrollToLastMessage();
    }

    public void onSelectedContactChanged(Contact oldContact, Contact selectedContact) {
        updateFilterRestriction(selectedContact);
    }

    /**
     * The selected contact is stored before the check, so the read-info listener in init uses it
     * even when the filter falls back; with no current user contact or no selected contact,
     * ImpossibleMessagesRestriction is used instead of a contact filter.
     */
    private void updateFilterRestriction(Contact selectedContact) {
        this.selectedContact = selectedContact;

        Restriction<Message> restriction;
        if (getCurrentUserContact() == null || selectedContact == null) {
            setFilterRestriction(new ImpossibleMessagesRestriction());
            return;
        }

        restriction = new SelectedContactMessagesRestriction(getCurrentUserContact(), selectedContact);

        setFilterRestriction(restriction);
    }

    /**
     * Caches the current user's contact once the provider returns one; while it returns null, it
     * is asked again on each call.
     */
    private Contact getCurrentUserContact() {
        if (currentUserContact == null) {
            currentUserContact = contactsProvider.getCurrentUserContact();
        }

        return currentUserContact;
    }

    public MessagesListView getView() {
        return view;
    }

    public void setView(MessagesListView view) {
        this.view = view;
    }

    public void setModel(MessagesListViewModel model) {
        this.model = model;
    }

    public void setDelegate(MessagesListViewControllerDelegate delegate) {
        this.delegate = delegate;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public void setMessageManager(MessageManager messageManager) {
        this.messageManager = messageManager;
    }

    public ContactsProvider getContactsProvider() {
        return contactsProvider;
    }

    public void setContactsProvider(ContactsProvider contactsProvider) {
        this.contactsProvider = contactsProvider;
    }

    public void update() {
        view.refresh();
    }
}
