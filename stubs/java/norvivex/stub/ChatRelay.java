// Stand-in for the dispatcher server (stubs/): not part of the console. The chat: relays the TAMessage
// texts, files and deletions of the consoles and their acknowledge states, and answers history requests.
package norvivex.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import de.vontis.vontis.NorvivexProto;

import norvivex.service.MessageType;

/**
 * <ul>
 * <li>A text or file message to a user ({@code user_id}) or a channel ({@code channel_id}) gets an id,
 * the time, its sender and the state SENT (1), and goes to the receiver's links (for a channel: the links
 * of the users in it) and back to the sender's.</li>
 * <li>{@code Acknowledge} raises the message's state ({@code ack_state}: 2 seen, 3 read, 4 acknowledged)
 * and passes it to both parties; {@code Delete} removes the message on both sides.</li>
 * <li>A {@code TAMessageList} request is answered with the messages the user sent or received.</li>
 * </ul>
 * Console commands: {@code chats} lists the messages with their states; {@code chat-send <from> <to> <text...>}
 * sends a text from one user to another (e.g. from a field user); {@code channel-add <name...>},
 * {@code channel-rename <id> <name...>} and {@code channel-remove <id>} change the channels on the far side.
 */
final class ChatRelay {

    private final StubServer server;
    private final AtomicLong lastId = new AtomicLong(0);
    private final Map<Long, NorvivexProto.TAMessage> messages = new ConcurrentSkipListMap<>();

    ChatRelay(StubServer server) {
        this.server = server;
        server.registerCommand("chats", words -> {
            StringBuilder out = new StringBuilder();
            for (NorvivexProto.TAMessage message : messages.values()) {
                out.append(message.getMsgId()).append(' ').append(message.getSenderId()).append(" -> ")
                        .append(message.hasChannelId() ? "channel " + message.getChannelId() : "user " + message.getUserId())
                        .append(" state ").append(message.getAckState()).append(": ")
                        .append(message.getEventType() == NorvivexProto.TAMessage.Type.FileTransfer
                                ? "file " + message.getFile().getFileName() : message.getText())
                        .append('\n');
            }
            return out.isEmpty() ? "no messages" : out.toString().strip();
        });
        server.registerCommand("chat-send", words -> {
            StubData.User from = server.data.userByName(words[1]);
            StubData.User to = server.data.userByName(words[2]);
            if (from == null || to == null) {
                return "no user " + words[1] + " or " + words[2];
            }
            receive(from, NorvivexProto.TAMessage.newBuilder().setUserId(to.id)
                    .setText(String.join(" ", List.of(words).subList(3, words.length)))
                    .setEventType(NorvivexProto.TAMessage.Type.Text).build());
            return "sent";
        });
        server.registerCommand("channel-add", words -> {
            server.changeChannel(NorvivexProto.ChannelState.newBuilder()
                    .setName(String.join(" ", List.of(words).subList(1, words.length)))
                    .setParent(server.data.root().id).setTemporary(true).build());
            return "channel added";
        });
        server.registerCommand("channel-rename", words -> {
            StubData.Channel channel = server.data.channel(Integer.parseInt(words[1]));
            if (channel == null) {
                return "no channel " + words[1];
            }
            channel.name = String.join(" ", List.of(words).subList(2, words.length));
            server.changeChannel(NorvivexProto.ChannelState.newBuilder().setChannelId(channel.id).build());
            return "channel " + channel.id + " renamed";
        });
        server.registerCommand("channel-remove", words -> {
            server.removeChannel(Integer.parseInt(words[1]));
            return "channel " + words[1] + " removed";
        });
    }

    void receive(LinkSession from, NorvivexProto.TAMessage message) {
        receive(from.user, message);
    }

    synchronized void receive(StubData.User from, NorvivexProto.TAMessage message) {
        switch (message.getEventType()) {
            case Text, FileTransfer -> {
                NorvivexProto.TAMessage stored = message.toBuilder()
                        .setMsgId(lastId.incrementAndGet())
                        .setTimestamp(System.currentTimeMillis())
                        .setSenderId(from.id)
                        .setAckState(1)
                        .build();
                messages.put(stored.getMsgId(), stored);
                deliver(stored, stored);
            }
            case Acknowledge -> {
                NorvivexProto.TAMessage stored = messages.get(message.getMsgId());
                if (stored != null && message.getAckState() > stored.getAckState()) {
                    stored = stored.toBuilder().setAckState(message.getAckState()).build();
                    messages.put(stored.getMsgId(), stored);
                    deliver(stored, message);
                }
            }
            case Delete -> {
                NorvivexProto.TAMessage stored = messages.remove(message.getMsgId());
                if (stored != null) {
                    deliver(stored, message);
                }
            }
            default -> {
            }
        }
    }

    void history(LinkSession to) {
        List<NorvivexProto.TAMessage> list = new ArrayList<>();
        for (NorvivexProto.TAMessage message : messages.values()) {
            if (concerns(message, to.user)) {
                list.add(message);
            }
        }
        to.send(MessageType.TAMessageList, NorvivexProto.TAMessageList.newBuilder().addAllMessage(list).build());
    }

    /** Sends {@code frame} to the links of the sender and the receivers of {@code stored}. */
    private void deliver(NorvivexProto.TAMessage stored, NorvivexProto.TAMessage frame) {
        for (LinkSession session : server.links()) {
            if (session.user != null && concerns(stored, session.user)) {
                session.send(MessageType.TAMessage, frame);
            }
        }
    }

    private static boolean concerns(NorvivexProto.TAMessage message, StubData.User user) {
        if (message.getSenderId() == user.id) {
            return true;
        }
        return message.hasChannelId() ? user.channelId == message.getChannelId() : message.getUserId() == user.id;
    }
}
