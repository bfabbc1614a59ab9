/*
 * Renders one message in the list and routes every click to the controller. ListView reuses cells,
 * so the controls are built once in the constructor and updateItem refills them for each message.
 * The handlers call getItem() at click time, so they act on whatever message the cell shows at
 * that moment. updateItem chooses between text with an optional link and a file attachment, binds
 * the acknowledge label to the message's state, and shows the check box only while the list view
 * carries the selected-start style class.
 */
package norvivex.plugins.chat2.view.messages;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.binding.Bindings;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import de.vontis.vontis.NorvivexProto;

import norvivex.plugins.chat2.message.Message;
import norvivex.plugins.chat2.thumbnails.ThumbnailEntity;

/**
 * One message: sender and time, the text (its first link clickable) or the attachment with its
 * preview, the acknowledge icon, and in selection mode a check box.
 */
public class MessageCell extends ListCell<Message> {
    private static final Pattern LINK = Pattern.compile("(https?://\\S+|www\\.\\S+)", Pattern.CASE_INSENSITIVE);

    private final MessagesListViewController controller;
    private final Label header = new Label();
    private final Label text = new Label();
    private final Hyperlink link = new Hyperlink();
    private final Label acknowledge = new Label();
    private final CheckBox select = new CheckBox();
    private final ImageView thumbnail = new ImageView();
    private final Button save = new Button("Save");
    private final Button deleteFile = new Button("Delete");
    private final HBox attachment = new HBox(6, thumbnail, save, deleteFile);
    private final VBox box = new VBox(2, header, text, link, attachment);
    /**
     * Check box on the left, message body in the middle, acknowledge icon on the right.
     */
    private final HBox row = new HBox(6, select, box, acknowledge);

    public MessageCell(MessagesListViewController controller) {
        this.controller = controller;
        text.setWrapText(true);
        acknowledge.getStyleClass().add("acknowledge-icon");
        acknowledge.setOnMouseClicked(event -> controller.onMessageAcknowledgeIconClicked(getItem()));
        text.setOnMouseClicked(event -> controller.onMessageTextClicked(getItem()));
        link.setOnAction(event -> controller.onMessageLinkClicked(link.getText()));
        save.setOnAction(event -> controller.onDownloadAttachment(getItem(), getScene().getWindow()));
        deleteFile.setOnAction(event -> controller.onDeleteAttachment(getItem()));
        select.setOnAction(event -> {
            if (select.isSelected()) {
                controller.addMessageToDeleteQueue(getItem());
            } else {
                controller.deleteMessageFromDeleteQueue(getItem());
            }
            // Re-reads the message's flag after the controller call, so the box shows what the
            // queue holds rather than what was clicked.
            select.setSelected(getItem().getSelectToDeleteProperty().get());
        });
        MenuItem copy = new MenuItem("Copy");
        copy.setOnAction(event -> controller.onCopy(getItem()));
        MenuItem quote = new MenuItem("Quote");
        quote.setOnAction(event -> controller.onQuote(getItem()));
        MenuItem selectMessages = new MenuItem("Select");
        selectMessages.setOnAction(event -> controller.onStartSelectMessages());
        setContextMenu(new ContextMenu(copy, quote, selectMessages));
    }

    @Override
    protected void updateItem(Message message, boolean empty) {
        super.updateItem(message, empty);
        // Unbound before the empty check, so a cell that is emptied or reused no longer follows
        // the previous message's state.
        acknowledge.textProperty().unbind();
        if (empty || message == null) {
            setGraphic(null);
            return;
        }
        // The sender name, two spaces, then the 24-hour time, for example "  14:05:09" after the
        // name.
        header.setText(message.getSender().getName() + "  " + new SimpleDateFormat("HH:mm:ss").format(message.getDate()));
        boolean file = message.getType() == NorvivexProto.TAMessage.Type.FileTransfer;
        text.setText(file ? message.getFileName() : message.getText());
        // Attachments and messages without text are matched against an empty string, so they never
        // show a link; only the first match in the text becomes the link.
        Matcher matcher = LINK.matcher(file || message.getText() == null ? "" : message.getText());
        link.setVisible(matcher.find());
        link.setManaged(link.isVisible());
        // group(1) is read only when find succeeded, because reading it after a failed find would
        // throw.
        link.setText(link.isVisible() ? matcher.group(1) : "");
        attachment.setVisible(file);
        attachment.setManaged(file);
        if (file) {
            // With no cached preview the image is left empty and the controller is asked to fetch
            // it again; this happens on every update of the cell until a preview exists.
            ThumbnailEntity preview = controller.getThumbnail(message.getFileId());
            thumbnail.setImage(preview != null ? preview.getImage() : null);
            if (preview == null) {
                controller.reDownloadPreview(message);
            }
        }
        // Shows the name of the acknowledge state's enum constant, or nothing when the state is
        // null, and follows later changes through the property.
        acknowledge.textProperty().bind(Bindings.createStringBinding(() -> message.getAcknowledgeState() == null
                ? "" : message.getAcknowledgeState().name(), message.acknowledgeStateProperty()));
        // Selection mode is read from the list view's style class, not from a field, so the check
        // box follows whatever sets that class.
        boolean selecting = getListView().getStyleClass().contains("selected-start");
        select.setVisible(selecting);
        select.setManaged(selecting);
        select.setSelected(message.getSelectToDeleteProperty().get());
        // Runs after every control has been filled, just before the row becomes the graphic.
        controller.onMessageCellUpdate(this, message);
        setGraphic(row);
    }

    /** Marks the search string in the text from the given index; null clears the mark. */
    public void highlightText(String search, int index) {
        if (search == null) {
            text.setStyle("");
            text.setUserData(null);
            return;
        }
        // Gives the whole text label a yellow background and keeps the search string and index in
        // the user data, for example "lo@2".
        text.setStyle("-fx-background-color: yellow;");
        text.setUserData(search + "@" + index);
    }
}
