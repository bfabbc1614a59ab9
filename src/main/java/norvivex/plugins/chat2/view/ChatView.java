/*
 * Builds the chat pane and wires its parts together. Picking a contact informs the messages
 * controller and clears the channel status label; for a channel it also subscribes the single
 * status listener, whose callbacks update the label on the FX thread. A search finds the last
 * matching message and passes it to the controller, which reads it back through getSearchResult.
 * startMessagesSelect shows the select bar and Cancel hides it. Sending, quoting and the Enter key
 * all work on the compose box, and sent text leaves through the message manager.
 */
package norvivex.plugins.chat2.view;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import norvivex.model.User;
import norvivex.plugins.chat2.contact.Contact;
import norvivex.plugins.chat2.contact.ContactType;
import norvivex.plugins.chat2.contact.ContactsProvider;
import norvivex.plugins.chat2.message.Message;
import norvivex.plugins.chat2.message.MessageManager;
import norvivex.plugins.chat2.message.status_message.StatusMessage;
import norvivex.plugins.chat2.message.status_message.StatusMessageListener;
import norvivex.plugins.chat2.message.status_message.StatusMessageManager;
import norvivex.plugins.chat2.view.messages.MessagesListViewController;
import norvivex.plugins.chat2.view.messages.MessagesListViewControllerDelegate;
import norvivex.service.NorvivexService;

/**
 * The chat: the contacts on the left; the picked contact's conversation with its search and
 * selection bar above and the compose box below.
 */
public class ChatView extends BorderPane implements MessagesListViewControllerDelegate, ContactsProvider {
    private final NorvivexService service;
    private final MessageManager messageManager;
    private final ObservableList<Contact> contacts;
    private final ListView<Contact> contactList;
    private final MessagesListViewController messagesController;
    private final TextField searchField = new TextField();
    private final TextArea composeField = new TextArea();
    private final HBox selectBar;
    private final StatusMessageManager statusMessageManager;
    private final Label channelStatus = new Label();
    /** Shows the status of the picked channel. */
    private final StatusMessageListener statusListener = new StatusMessageListener() {
        @Override
        public void statusMessageReceived(int channelId, StatusMessage statusMessage) {
            // Listener calls are moved to the FX thread with runLater because they change the
            // label; a received status is shown whatever its id.
            Platform.runLater(() -> showStatus(statusMessage));
        }

        @Override
        public void statusMessageCreated(StatusMessage statusMessage) {
        }

        @Override
        public void statusMessageUpdated(StatusMessage statusMessage) {
            Platform.runLater(() -> {
                // Only an update to the status now on the label changes it; updates to other
                // catalogue entries are ignored.
                if (statusMessage.getId() == shownStatusId) {
                    showStatus(statusMessage);
                }
            });
        }

        @Override
        public void statusMessageDeleted(Integer statusMessageId) {
            Platform.runLater(() -> {
                // Deleting the shown status empties the label and resets shownStatusId to -1
                // through showStatus.
                if (statusMessageId == shownStatusId) {
                    showStatus(null);
                }
            });
        }
    };
    /**
     * Id of the status on the label, or -1 when none is shown; it is read and written only in
     * showStatus and in runLater blocks, all of which run on the FX thread.
     */
    private int shownStatusId = -1;
    /**
     * Hit of the last search, or null when nothing matched; searchIndex is where the match starts
     * in that message's lowercased text.
     */
    private Message searchHit;
    private int searchIndex;

    public ChatView(NorvivexService service, MessageManager messageManager, StatusMessageManager statusMessageManager,
                    ObservableList<Contact> contacts) {
        this.service = service;
        this.statusMessageManager = statusMessageManager;
        this.messageManager = messageManager;
        this.contacts = contacts;
        contactList = new ListView<>(contacts);
        contactList.getStyleClass().add("chat-contacts");
        contactList.setPrefWidth(200);
        // This view is passed in both roles it implements, the controller's delegate and its
        // contacts provider; init runs before the selection listener below can call into the
        // controller.
        messagesController = MessagesListViewController.build(this, messageManager, this);
        messagesController.init();
        contactList.getSelectionModel().selectedItemProperty().addListener((observable, oldContact, contact) -> {
            messagesController.onSelectedContactChanged(oldContact, contact);
            // The listener is detached first, so at most one channel is watched. The label is
            // cleared until that channel's status arrives, and a user contact gets no listener at
            // all.
            statusMessageManager.removeListener(statusListener);
            showStatus(null);
            if (contact != null && contact.getType() == ContactType.CHANNEL) {
                statusMessageManager.addListener(statusListener, contact.getId());
            }
        });

        searchField.setPromptText("Search");
        searchField.setOnAction(event -> search());
        Button select = new Button("Select");
        select.setOnAction(event -> messagesController.onStartSelectMessages());
        Button selectAll = new Button("Select all");
        selectAll.setOnAction(event -> messagesController.selectAllMessages());
        Button deselectAll = new Button("Deselect all");
        deselectAll.setOnAction(event -> messagesController.deselectAllMessages());
        Button delete = new Button("Delete");
        delete.setOnAction(event -> messagesController.deleteSelected());
        Button cancel = new Button("Cancel");
        cancel.setOnAction(event -> {
            messagesController.cancelDeletingMessages();
            showSelectBar(false);
        });
        // Holds the buttons used only while messages are being selected; hidden at start.
        selectBar = new HBox(4, selectAll, deselectAll, delete, cancel);
        showSelectBar(false);
        channelStatus.getStyleClass().add("channel-status");
        HBox top = new HBox(4, searchField, select, selectBar, channelStatus);

        composeField.setPromptText("Message");
        composeField.setPrefRowCount(2);
        // The compose box takes the spare width of the bottom row, leaving the Send button at its
        // preferred size.
        HBox.setHgrow(composeField, Priority.ALWAYS);
        // Enter sends; a quote's line break stays in the text.
        composeField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // Consuming the event in a filter stops the TextArea from inserting a line break.
                // Only the key code is checked, so Shift+Enter sends too.
                event.consume();
                send();
            }
        });
        Button send = new Button("Send");
        send.setOnAction(event -> send());
        HBox bottom = new HBox(4, composeField, send);

        // No left or right region; the messages list fills the centre between the top bar and the
        // compose row.
        BorderPane conversation = new BorderPane(messagesController.getView(), top, null, bottom, null);
        setLeft(contactList);
        setCenter(conversation);
    }

    public ListView<Contact> getContactList() {
        return contactList;
    }

    public TextArea getComposeField() {
        return composeField;
    }

    public MessagesListViewController getMessagesController() {
        return messagesController;
    }

    private void send() {
        Contact contact = contactList.getSelectionModel().getSelectedItem();
        String text = composeField.getText();
        // With no picked contact, or only whitespace typed, nothing is sent and the text stays in
        // the box.
        if (contact == null || text == null || text.isBlank()) {
            return;
        }
        messageManager.sendText(text, contact, false, false, false, false);
        // The box is cleared only after sendText returns, so an exception thrown there leaves the
        // text in place.
        composeField.clear();
    }

    private void search() {
        String search = getSearchString();
        searchHit = null;
        searchIndex = 0;
        if (!search.isBlank()) {
            // Walks the sorted messages from the end, so the hit is the last matching message in
            // sort order. Matching ignores case: searching "LO" in "Hello" gives index 2. Messages
            // without text are skipped.
            for (Message message : messagesController.getSortedMessages().reversed()) {
                int index = message.getText() == null ? -1 : message.getText().toLowerCase().indexOf(search.toLowerCase());
                if (index >= 0) {
                    searchHit = message;
                    searchIndex = index;
                    break;
                }
            }
        }
        // Called even for a blank search or no match, with null in that case.
        messagesController.onSearchMessageDone(searchHit);
    }

    private void showStatus(StatusMessage statusMessage) {
        shownStatusId = statusMessage != null ? statusMessage.getId() : -1;
        channelStatus.setText(statusMessage != null ? statusMessage.getText() : "");
        // A colour becomes an inline text fill, so "red" gives "-fx-text-fill: red;". A null or
        // empty colour clears the inline style, leaving the stylesheet's colour.
        channelStatus.setStyle(statusMessage != null && statusMessage.getColor() != null && !statusMessage.getColor().isEmpty()
                ? "-fx-text-fill: " + statusMessage.getColor() + ";" : "");
    }

    public Label getChannelStatus() {
        return channelStatus;
    }

    private void showSelectBar(boolean shown) {
        // Visible and managed change together, so the hidden bar takes no room in the top row.
        selectBar.setVisible(shown);
        selectBar.setManaged(shown);
    }

    @Override
    public void startMessagesSelect() {
        showSelectBar(true);
    }

    @Override
    public String getSearchString() {
        // Never returns null: an unset field reads as empty.
        return searchField.getText() == null ? "" : searchField.getText();
    }

    @Override
    public SearchResult getSearchResult() {
        // Copied into locals so the returned object keeps the current hit even if a later search
        // replaces the fields.
        Message item = searchHit;
        int index = searchIndex;
        return new SearchResult() {
            @Override
            public Message getItem() {
                return item;
            }

            @Override
            public int getIndex() {
                return index;
            }
        };
    }

    @Override
    public void onQuote(Message message) {
        // The quote goes in front of the text already typed: quoting "hi" with "ok" in the box
        // gives "> hi\nok". The caret then moves to the end.
        composeField.setText("> " + message.getText() + "\n" + composeField.getText());
        composeField.requestFocus();
        composeField.end();
    }

    @Override
    public Contact getCurrentUserContact() {
        User me = service.getUserManager().getCurrentUser();
        // Null when no user is logged in; otherwise the manager's contact for the current user's
        // id.
        return me == null ? null : messageManager.userContact(me.getId());
    }
}
