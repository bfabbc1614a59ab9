/*
 * Records incoming chat messages as history rows when the plugin has chat recording enabled.
 * handleMessage decodes single or batched TAMessage protobuf payloads. handleTaMessages then
 * filters and converts each message, hands it to the repository, and notifies every registered
 * listener with the stored value. The repository exists only between start and stop, so trim,
 * getAllHistory, get and message handling all need start to have been called first.
 */
package norvivex.plugins.record.datastorage.messages;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.protobuf.InvalidProtocolBufferException;

import de.vontis.vontis.NorvivexProto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.restriction.Restriction;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.chat2.MessageProtocolHandler;
import norvivex.plugins.chat2.contact.ContactManager;
import norvivex.plugins.record.RecordPlugin;
import norvivex.service.MessageType;
import norvivex.service.ProtocolContext;

public class MessageHistoryService extends ProtocolHandler {

    private static final Logger logger = LoggerFactory.getLogger(MessageHistoryService.class.getName());

    /**
     * Null until start and again after stop. Each delegating method uses it without a null check.
     */
    private MessageHistoryRepository repository = null;
    public static final Gson gson = new GsonBuilder().create();
    private ContactManager contactManager;
    private RecordPlugin recordPlugin;

    private List<MessageHistoryServiceListener> listeners = new ArrayList<>();

    public MessageHistoryService(RecordPlugin recordPlugin){
        this.recordPlugin = recordPlugin;
    }

    public void start() {
        repository = new MessageHistoryRepository();
    }

    public void stop() {
        repository = null;
    }

    public boolean trim(long date) {
        return repository.trim(date);
    }

    public List<MessageHistory> getAllHistory() {
        return repository.getAll();
    }

    public List<MessageHistory> get(Restriction<MessageHistory> restriction) {
        return repository.get(restriction);
    }

    public void addListener(MessageHistoryServiceListener messageHistoryServiceListener) {
        listeners.add(messageHistoryServiceListener);
    }

    public void removeListener(MessageHistoryServiceListener messageHistoryServiceListener) {
        listeners.remove(messageHistoryServiceListener);
    }

    @Override
    public void handleMessage(MessageType type, byte[] protoBufMessage, ProtocolContext context) {
        // When chat recording is disabled, the payload is not parsed at all. Message types other
        // than the two listed below are ignored.
        if (recordPlugin.isRecordChatEnabled()) {
            try {
                switch (type) {
                    case TAMessage:
                        NorvivexProto.TAMessage taMessage = NorvivexProto.TAMessage.parseFrom(protoBufMessage);
                        handleTaMessages(Collections.singleton(taMessage));
                        break;
                    case TAMessageList:
                        NorvivexProto.TAMessageList taMessageList = NorvivexProto.TAMessageList.parseFrom(protoBufMessage);
                        handleTaMessages(taMessageList.getMessageList());
                        break;
                }
            } catch (InvalidProtocolBufferException e) {
                // A payload that fails to parse is only logged, so none of its messages are
                // stored.
                logger.error(ExceptionUtils.buildStackTrace(e));
            }
        }
    }


    /**
     * Add to database text messages (without audio content),
     * then notify the listeners.
     */
    private void handleTaMessages(Collection<NorvivexProto.TAMessage> taMessages) {
        for (NorvivexProto.TAMessage taMessage : taMessages) {
            // Error replies, invalid event types and messages with audio are skipped, so only
            // text-only messages of valid event types are stored.
            if (taMessage.hasError()) {
                continue;
            }

            boolean eventTypeIsValid = MessageProtocolHandler.taMessageEventTypeIsValid(taMessage.getEventType());

            if (!eventTypeIsValid || taMessage.getAudioCount() != 0) {
                continue; // sample messages are not saved
            }

            // 1 marks a channel target and 0 a user target, matching the target_type checks in the
            // repository's filtered query. Example: a message with channel 12 is stored with
            // target 12 and type 1, and one without a channel uses its user id and type 0.
            int targetType = taMessage.hasChannelId() ? 1 : 0;
            String text = taMessage.getEventType() != NorvivexProto.TAMessage.Type.FileTransfer ?
                    taMessage.getText() :
                    (taMessage.getFile() != null ?
                            String.format("file://%s", taMessage.getFile().getFileName()) :
                            "unknown file");

            MessageHistory messageHistory = MessageHistoryBuilder.build(
                    ConnectionUtil.HOST_HASH,
                    taMessage.getMsgId(),
                    taMessage.getTimestamp(),
                    taMessage.getSenderId(),
                    (targetType == 1) ? taMessage.getChannelId() : taMessage.getUserId(),
                    targetType,
                    "",
                    text);
            // add returns true on every path, so listeners are notified whether or not the write
            // succeeded.
            repository.add(messageHistory);
            listeners.forEach(listener -> listener.onMessageCreated(messageHistory));
        }
    }
}
