/*
 * ListView of messages whose cells all share one controller; selecting or deselecting all pushes
 * every item through that controller and then refreshes the cells.
 */
package norvivex.plugins.chat2.view.messages;

import javafx.scene.control.ListView;

import norvivex.plugins.chat2.message.Message;

/**
 * The list of a conversation's messages, one {@link MessageCell} each.
 */
public class MessagesListView extends ListView<Message> {
    private MessagesListViewController controller;

    public MessagesListView() {
        getStyleClass().add("messages-list");
        // The field is read when each cell is created, so setController must run before the list
        // makes cells; cells created earlier keep null.
        setCellFactory(list -> new MessageCell(controller));
    }

    public void setController(MessagesListViewController controller) {
        this.controller = controller;
    }

    public void selectAllMessages() {
        getItems().forEach(controller::addMessageToDeleteQueue);
        // refresh redraws the cells so their check boxes show the new queue state.
        refresh();
    }

    public void deselectAllMessages() {
        getItems().forEach(controller::deleteMessageFromDeleteQueue);
        refresh();
    }
}
