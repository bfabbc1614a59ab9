// Stand-in for the dispatcher server (stubs/): not part of the console. One console's message
// link, in the console's own framing (norvivex.service.MessageFraming).
package norvivex.stub;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLSocket;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import de.vontis.vontis.NorvivexProto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.service.MessageFraming;
import norvivex.service.MessageType;

/**
 * Reads the frames of one link until it closes. Before the login only Authenticate is taken; a
 * refused login is answered with Reject and the console closes the link.
 */
final class LinkSession {
    private static final Logger logger = LoggerFactory.getLogger(LinkSession.class.getName());

    private final StubServer server;
    private final SSLSocket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    /** Set by the server at login. */
    volatile StubData.User user;
    volatile int session;

    LinkSession(StubServer server, SSLSocket socket, InputStream in) throws IOException {
        this.server = server;
        this.socket = socket;
        this.in = new DataInputStream(in);
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    void run() throws IOException {
        try {
            while (true) {
                MessageFraming.Frame frame = MessageFraming.read(in);
                if (frame.type() == null) {
                    logger.warn("Ignoring frame of unknown type {}", frame.typeId());
                    continue;
                }
                handle(frame.type(), frame.payload());
            }
        } catch (EOFException closed) {
            // the console closed the link
        } finally {
            server.logout(this);
        }
    }

    private void handle(MessageType type, byte[] payload) throws InvalidProtocolBufferException {
        if (user == null) {
            if (type != MessageType.Authenticate) {
                logger.warn("Ignoring {} before the login", type);
                return;
            }
            NorvivexProto.Authenticate authenticate = NorvivexProto.Authenticate.parseFrom(payload);
            NorvivexProto.Reject.RejectType reject = server.login(this, authenticate);
            if (reject != null) {
                logger.warn("Login of {} rejected: {}", authenticate.getUsername(), reject);
                send(MessageType.Reject, NorvivexProto.Reject.newBuilder()
                        .setType(reject)
                        .setReason(reject.name())
                        .build());
            }
            return;
        }
        switch (type) {
            case Ping -> send(MessageType.Ping, NorvivexProto.Ping.parseFrom(payload));
            case UserState -> server.changeUser(NorvivexProto.UserState.parseFrom(payload));
            case ChannelState -> server.changeChannel(NorvivexProto.ChannelState.parseFrom(payload));
            case ChannelRemove -> server.removeChannel(NorvivexProto.ChannelRemove.parseFrom(payload).getChannelId());
            case Notification -> server.relayNotification(this, NorvivexProto.Notification.parseFrom(payload));
            case PttRequest -> server.requestFloor(this, NorvivexProto.PttRequest.parseFrom(payload));
            case VoicePacket -> server.relayVoice(this, NorvivexProto.VoicePacket.parseFrom(payload));
            case CallReq -> server.emergencies.callRequest(user, NorvivexProto.CallReq.parseFrom(payload));
            case TAMessage -> server.chat.receive(this, NorvivexProto.TAMessage.parseFrom(payload));
            case TAMessageList -> server.chat.history(this);
            case ServerConfig -> server.putServerConfig(NorvivexProto.ServerConfig.parseFrom(payload));
            default -> logger.warn("{} from {} is not handled by the stand-in", type, user.name);
        }
    }

    /** Sends one frame; a failing write closes the link. */
    void send(MessageType type, MessageLite message) {
        try {
            synchronized (out) {
                MessageFraming.write(out, type, message.toByteArray());
            }
        } catch (IOException failure) {
            logger.warn("Sending {} failed: {}", type, failure.toString());
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }
}
