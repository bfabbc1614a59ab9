/*
 * Incoming bytes reach protocolHandler, which parses either a single TAMessage or a whole list and
 * passes each one to onTAMessage, treating only singles as live. onTAMessage switches on the event
 * type to drop, update or add entries in the shared messages list, building new entries through
 * toMessage, userContact and channelContact. Outgoing texts, deletions and acknowledge states are
 * built as TAMessage and addressed by contact type. A file first goes over HTTP with serverUrl and
 * the session token, and only a successful upload sends its FileTransfer message; image previews
 * are cached by file id.
 */
package norvivex.plugins.chat2.message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.image.Image;

import com.google.protobuf.InvalidProtocolBufferException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.vontis.vontis.NorvivexProto;

import norvivex.dc.common.ConnectionUtil;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.chat2.contact.Contact;
import norvivex.plugins.chat2.contact.ContactType;
import norvivex.plugins.chat2.message.file.face_recognition.FaceRecognizeBean;
import norvivex.plugins.chat2.thumbnails.ThumbnailEntity;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.service.MessageType;
import norvivex.service.NorvivexService;
import norvivex.service.ProtocolContext;
import norvivex.service.request.DownloadFileByteArrayRequest;
import norvivex.service.request.UploadFileRequest;

/**
 * The chat's messages: sends texts, deletions and acknowledge states as TAMessage on the dispatcher
 * link and keeps the messages the server relays, in the order they came. A received message is
 * acknowledged SEEN at once and READ once a listener of the read info has taken its new mark off.
 * A received image meant for face recognition goes to {@link FaceRecognizeBean}.
 */
public class MessageManager {
    private static final Logger logger = LoggerFactory.getLogger(MessageManager.class.getName());

    private final NorvivexService service;
    /**
     * Kept in arrival order; a message received again replaces its old entry and moves to the end.
     */
    private final ObservableList<Message> messages = FXCollections.observableArrayList();
    /**
     * Previews keyed by file id; only reDownloadPreview fills it.
     */
    private final Map<String, ThumbnailEntity> thumbnails = new ConcurrentHashMap<>();
    private final List<Consumer<Collection<Message>>> readMessageInfoListeners = new CopyOnWriteArrayList<>();
    private final ProtocolHandler protocolHandler = new ProtocolHandler() {
        @Override
        public void handleMessage(MessageType type, byte[] protoBufMessage, ProtocolContext context) {
            try {
                // Parsing happens before the hand-off, so a bad payload is caught and logged here;
                // other message types are ignored.
                if (type == MessageType.TAMessage) {
                    NorvivexProto.TAMessage taMessage = NorvivexProto.TAMessage.parseFrom(protoBufMessage);
                    runOnMainThread(() -> onTAMessage(taMessage, true));
                } else if (type == MessageType.TAMessageList) {
                    List<NorvivexProto.TAMessage> list = NorvivexProto.TAMessageList.parseFrom(protoBufMessage).getMessageList();
                    // List entries are history, so none of them is marked new, acknowledged or
                    // sent to face recognition.
                    runOnMainThread(() -> list.forEach(taMessage -> onTAMessage(taMessage, false)));
                }
            } catch (InvalidProtocolBufferException e) {
                logger.warn("Bad chat message", e);
            }
        }
    };

    public MessageManager(NorvivexService service) {
        this.service = service;
    }

    public ProtocolHandler getProtocolHandler() {
        return protocolHandler;
    }

    public ObservableList<Message> getMessages() {
        return messages;
    }

    /** Asks the server for the history of the current user's conversations. */
    public void requestHistory() {
        service.getConnectionManager().sendMessage(MessageType.TAMessageList, NorvivexProto.TAMessageList.newBuilder());
    }

    /**
     * Sends a text to a user or a channel. An emergency text goes with the EMERGENCY priority, an
     * event with EVENT; the last two flags have no field on the link.
     */
    public void sendText(String text, Contact receiver, boolean emergency, boolean event, boolean needAcknowledge, boolean silent) {
        // Emergency wins when both flags are set, so (true, true) gives EMERGENCY.
        PriorityLevel priority = emergency ? PriorityLevel.EMERGENCY : event ? PriorityLevel.EVENT : PriorityLevel.NORMAL;
        // The priority id goes in the type field, while the kind of message goes in eventType.
        NorvivexProto.TAMessage.Builder builder = addressed(NorvivexProto.TAMessage.newBuilder(), receiver)
                .setText(text)
                .setType(priority.getId())
                .setEventType(NorvivexProto.TAMessage.Type.Text);
        service.getConnectionManager().sendMessage(MessageType.TAMessage, builder);
    }

    /**
     * Stores each file in the server's file store and sends it as a FileTransfer message. The flag
     * has no field on the link.
     */
    public void sendFiles(List<File> files, Contact receiver, boolean emergency) {
        // Each file is uploaded on its own, and its message is sent only from that file's success
        // callback.
        for (File file : files) {
            UploadFileRequest request = new UploadFileRequest(serverUrl(), file.getAbsolutePath(), token());
            request.setSuccessCallback((status, fileId) -> {
                // An HTTP error status or a missing file id logs the failure and sends nothing; a
                // 413 reply, for example, stops only that file.
                if (status >= 400 || fileId == null) {
                    logger.warn("Upload of {} failed: HTTP {}", file, status);
                    return;
                }
                // The message carries the local file name and the id that the file store returned.
                service.getConnectionManager().sendMessage(MessageType.TAMessage, addressed(NorvivexProto.TAMessage.newBuilder(), receiver)
                        .setEventType(NorvivexProto.TAMessage.Type.FileTransfer)
                        .setFile(NorvivexProto.FileInfo.newBuilder().setFileName(file.getName()).setFileId(fileId)));
            });
            request.setFailureCallback(error -> logger.warn("Upload of {} failed: {}", file, error));
            request.execute();
        }
    }

    /** Writes the message's attachment to the file; calls back whether that worked. */
    public void downloadFile(File file, Message message, Consumer<Boolean> callback) {
        DownloadFileByteArrayRequest request = new DownloadFileByteArrayRequest(serverUrl(), message.getFileId(), token());
        // The callback gets true only when the status is below 400, content is present and the
        // write succeeds; Files.write creates the file or overwrites it.
        request.setSuccessCallback((status, content) -> {
            boolean written = false;
            if (status < 400 && content != null) {
                try {
                    Files.write(file.toPath(), content);
                    written = true;
                } catch (IOException e) {
                    logger.warn("Cannot write {}", file, e);
                }
            }
            callback.accept(written);
        });
        request.setFailureCallback(() -> callback.accept(false));
        request.execute();
    }

    /** Deletes the attachment's message for everyone. */
    public void deleteFile(Message message) {
        // Nothing is removed locally here: the list drops the message only when a Delete TAMessage
        // for its id is handled in onTAMessage.
        sendDeleteMessage(message.getId());
    }

    public ThumbnailEntity getThumbnail(String hash) {
        // A null hash returns null, because ConcurrentHashMap rejects null keys.
        return hash == null ? null : thumbnails.get(hash);
    }

    /** Loads the preview of an image attachment, then refreshes its message in the list. */
    public void reDownloadPreview(Message message) {
        // Skipped when there is no file id, the preview is already cached, or the lowercased name
        // lacks an image extension: "Photo.JPG" passes and "scan.tiff" does not.
        if (message.getFileId() == null || thumbnails.containsKey(message.getFileId())
                || !message.getFileName().toLowerCase().matches(".*\\.(jpe?g|png|bmp|gif)")) {
            return;
        }
        DownloadFileByteArrayRequest request = new DownloadFileByteArrayRequest(serverUrl(), message.getFileId(), token());
        request.setSuccessCallback((status, content) -> {
            if (status < 400 && content != null) {
                // Decoded to fit within 160 by 120, keeping the aspect ratio and using smooth
                // scaling.
                Image image = new Image(new ByteArrayInputStream(content), 160, 120, true, true);
                Platform.runLater(() -> {
                    thumbnails.put(message.getFileId(), new ThumbnailEntity(message.getFileId(), image));
                    int index = messages.indexOf(message);
                    if (index >= 0) {
                        // Setting the same object at its index fires a replace event, so the cell
                        // redraws and finds the new thumbnail; a message no longer in the list is
                        // skipped.
                        messages.set(index, message);
                    }
                });
            }
        });
        request.setFailureCallback(() -> logger.warn("No preview of {}", message.getFileName()));
        request.execute();
    }

    private static String serverUrl() {
        // Base URL made of the host with protocol, a colon and the port number.
        return String.format("%s:%d", ConnectionUtil.getHostWithProtocol(), ConnectionUtil.getPort());
    }

    private static String token() {
        // Read on each call, so requests use the current session's token.
        return ConnectionPlugin.getConnectionService().getToken();
    }

    public void sendDeleteMessage(int id) {
        service.getConnectionManager().sendMessage(MessageType.TAMessage, NorvivexProto.TAMessage.newBuilder()
                .setMsgId(id)
                .setEventType(NorvivexProto.TAMessage.Type.Delete));
    }

    /**
     * The state goes out as its link id, e.g. READ as 3; the local state changes only when an
     * Acknowledge comes back.
     */
    public void sendAcknowledgeState(AcknowledgeState state, int id) {
        service.getConnectionManager().sendMessage(MessageType.TAMessage, NorvivexProto.TAMessage.newBuilder()
                .setMsgId(id)
                .setAckState(state.getId())
                .setEventType(NorvivexProto.TAMessage.Type.Acknowledge));
    }

    public void addReadMessageInfoListener(Consumer<Collection<Message>> listener) {
        readMessageInfoListeners.add(listener);
    }

    /** Hands the new messages to the read info listeners and acknowledges READ those they marked read. */
    public void notifyReadMessageInfo(Collection<Message> received) {
        // Listeners run first, because they decide which messages stop being new.
        readMessageInfoListeners.forEach(listener -> listener.accept(received));
        for (Message message : received) {
            // READ goes out only for messages that are no longer new, come from another user and
            // whose known state is below READ; a message already READ or ACKNOWLEDGED is not
            // acknowledged again.
            if (!message.isNew() && isFromOther(message) && stateBelow(message, AcknowledgeState.READ)) {
                sendAcknowledgeState(AcknowledgeState.READ, message.getId());
            }
        }
    }

    public Message getMessage(int id) {
        return messages.stream().filter(m -> m.getId() == id).findFirst().orElse(null);
    }

    public Contact userContact(int userId) {
        User user = service.getUserManager().getUser(userId);
        Contact contact = new Contact();
        contact.setId(userId);
        contact.setType(ContactType.USER);
        // An unknown user gets its id as name, so user 42 shows as "42"; each call builds a new
        // Contact, equal to the others by id and type.
        contact.setName(user != null ? user.getName() : String.valueOf(userId));
        return contact;
    }

    public Contact channelContact(int channelId) {
        ChannelPlugin channels = service.getPluginManager().getPlugin(ChannelPlugin.class);
        // Null when the channel plugin is absent or does not know the channel; the name then falls
        // back to the id.
        Channel channel = channels != null ? channels.getChannel(channelId) : null;
        Contact contact = new Contact();
        contact.setId(channelId);
        contact.setType(ContactType.CHANNEL);
        contact.setName(channel != null ? channel.getName() : String.valueOf(channelId));
        return contact;
    }

    private NorvivexProto.TAMessage.Builder addressed(NorvivexProto.TAMessage.Builder builder, Contact receiver) {
        // Channels are addressed by channelId; every other contact type is sent as a user id.
        if (receiver.getType() == ContactType.CHANNEL) {
            return builder.setChannelId(receiver.getId());
        }
        return builder.setUserId(receiver.getId());
    }

    private void onTAMessage(NorvivexProto.TAMessage taMessage, boolean live) {
        // The link id is cast to int, so ids are compared as int throughout this class.
        int id = (int) taMessage.getMsgId();
        switch (taMessage.getEventType()) {
            // Removes every entry with the id; an unknown id changes nothing.
            case Delete -> messages.removeIf(m -> m.getId() == id);
            case Acknowledge -> {
                Message message = getMessage(id);
                if (message != null) {
                    // Unknown message ids are ignored; an unknown state id sets the state to null.
                    message.acknowledgeStateProperty().set(AcknowledgeState.fromId(taMessage.getAckState()));
                }
            }
            case Text, FileTransfer -> {
                if (taMessage.hasError()) {
                    logger.warn("Chat message refused: {}", taMessage.getError());
                    return;
                }
                Message message = toMessage(taMessage);
                // Removing before adding keeps one entry per id, so a resend or a history copy
                // replaces the old entry and moves it to the end.
                messages.removeIf(m -> m.getId() == id);
                messages.add(message);
                // Only live messages from other users are marked new, acknowledged and checked for
                // face recognition; history and own messages skip all of this.
                if (live && isFromOther(message)) {
                    message.setIsNew(true);
                    // SEEN goes out only while the known state is null or SENT.
                    if (stateBelow(message, AcknowledgeState.SEEN)) {
                        sendAcknowledgeState(AcknowledgeState.SEEN, id);
                    }
                    // The single message is wrapped in a mutable list for the read info listeners.
                    notifyReadMessageInfo(new ArrayList<>(List.of(message)));
                    if (FaceRecognizeBean.isRecognizable(message, service.getUserManager().getCurrentUser())) {
                        new FaceRecognizeBean().doFaceRecognitionRequest(this, message, false);
                    }
                }
            }
            default -> logger.warn("Unknown chat message type {}", taMessage.getEventType());
        }
    }

    private Message toMessage(NorvivexProto.TAMessage taMessage) {
        PriorityLevel priority = PriorityLevel.NORMAL;
        // The link's type field holds the priority id; when nothing matches, NORMAL stays.
        for (PriorityLevel level : PriorityLevel.values()) {
            if (level.getId() == taMessage.getType()) {
                priority = level;
            }
        }
        // The sender is always a user contact, and the timestamp is read as milliseconds since the
        // epoch, as Date(long) expects.
        Message message = new Message(userContact(taMessage.getSenderId()), taMessage.getText(),
                new Date(taMessage.getTimestamp()), priority);
        message.setId((int) taMessage.getMsgId());
        // A set channel id makes this a channel message; otherwise the user id names the receiver.
        message.setReceiver(taMessage.hasChannelId() ? channelContact(taMessage.getChannelId()) : userContact(taMessage.getUserId()));
        message.setType(taMessage.getEventType());
        if (taMessage.hasFile()) {
            message.setFileName(taMessage.getFile().getFileName());
            message.setFileId(taMessage.getFile().getFileId());
        }
        // Starts from the state the server reports, so stateBelow sees what the server already
        // knows.
        message.acknowledgeStateProperty().set(AcknowledgeState.fromId(taMessage.getAckState()));
        return message;
    }

    private boolean isFromOther(Message message) {
        User me = service.getUserManager().getCurrentUser();
        // False while the current user is unknown, so nothing is marked new or acknowledged until
        // then.
        return me != null && message.getSender().getId() != me.getId();
    }

    private static boolean stateBelow(Message message, AcknowledgeState state) {
        // Null counts as below every state; otherwise declaration order decides, so SEEN is below
        // READ but ACKNOWLEDGED is not.
        return message.getAcknowledgeState() == null || message.getAcknowledgeState().ordinal() < state.ordinal();
    }
}
