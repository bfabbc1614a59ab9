// Stand-in for the dispatcher server (stubs/): not part of the console. It lets the console's own
// code run against a server here: the protobuf message link, the REST requests and the event stream.
package norvivex.stub;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import com.google.protobuf.MessageLite;

import de.vontis.vontis.NorvivexProto;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.service.MessageType;

/**
 * The stand-in dispatcher server: one TLS port on the loopback interface. A connection whose first
 * byte is 0 is the message link (a frame header, see norvivex.service.MessageFraming); any other
 * is HTTPS (the REST requests and the event stream). Users, channels and sessions live in memory,
 * seeded from {@link StubData}; what one console does reaches the others.
 * <p>
 * Start: {@code --port N} (default 8443); tests call {@link #start(int)} with 0 and {@link #stop()}.
 */
public final class StubServer {
    private static final Logger logger = LoggerFactory.getLogger(StubServer.class.getName());

    static final int DEFAULT_PORT = 8443;
    /** How long a REST token is valid. */
    static final long TOKEN_LIFETIME_MS = 600_000;

    private static StubServer running;

    final StubData data;
    private final long startTime = System.currentTimeMillis();
    private final StubTls tls;
    private final SSLServerSocket serverSocket;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private final List<LinkSession> sessions = new CopyOnWriteArrayList<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    /** Open event streams and the token each was opened with. */
    private final Map<Socket, String> streams = new ConcurrentHashMap<>();
    /** The floor of each channel: the link that holds it. */
    private final Map<Integer, LinkSession> floors = new ConcurrentHashMap<>();
    /** The channels each user listens to besides its own. */
    private final Map<Integer, Set<Integer>> listening = new ConcurrentHashMap<>();
    /** "METHOD path" of every REST request and event stream asked for, in arrival order. */
    final List<String> received = new CopyOnWriteArrayList<>();
    private int lastSession;
    private volatile boolean stopped;

    private record Token(int userId, long expiresAt) {
    }

    private StubServer(int port) throws IOException, GeneralSecurityException {
        data = StubData.load();
        tls = new StubTls();
        serverSocket = (SSLServerSocket) tls.context().getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "StubServerAccept");
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            }
        }
        System.out.println("listening on 127.0.0.1:" + start(port));
    }

    /** Starts the stand-in (port 0: any free port) and returns the bound port. */
    public static synchronized int start(int port) throws IOException, GeneralSecurityException {
        if (running != null) {
            throw new IllegalStateException("the stand-in already runs on port " + running.serverSocket.getLocalPort());
        }
        running = new StubServer(port);
        return running.serverSocket.getLocalPort();
    }

    /** Stops the stand-in: the port and every connection close. */
    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    /** The running stand-in, or null. */
    static synchronized StubServer running() {
        return running;
    }

    /** The certificate the running stand-in presents. */
    public static synchronized X509Certificate certificate() throws GeneralSecurityException {
        return running.tls.certificate();
    }

    private void accept() {
        while (!stopped) {
            try {
                SSLSocket socket = (SSLSocket) serverSocket.accept();
                Thread.startVirtualThread(() -> serve(socket));
            } catch (IOException failure) {
                if (!stopped) {
                    logger.warn("Accept failed: {}", failure.toString());
                }
            }
        }
    }

    private void serve(SSLSocket socket) {
        openSockets.add(socket);
        try (socket) {
            socket.startHandshake();
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            in.mark(1);
            int first = in.read();
            if (first < 0) {
                return;
            }
            in.reset();
            if (first == 0) {
                new LinkSession(this, socket, in).run();
            } else {
                new RestSession(this, socket, in).run();
            }
        } catch (IOException failure) {
            if (!stopped) {
                logger.info("Connection from {} ended: {}", socket.getRemoteSocketAddress(), failure.toString());
            }
        } finally {
            openSockets.remove(socket);
        }
    }

    private void close() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Socket socket : openSockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    boolean isStopped() {
        return stopped;
    }

    // ------------------------------------------------------------------ message link

    /**
     * Logs the link in as the named user: sends the channels, the users and the sync, and tells the
     * other consoles. Returns the reject type, or null when logged in.
     */
    synchronized NorvivexProto.Reject.RejectType login(LinkSession link, NorvivexProto.Authenticate authenticate) {
        StubData.User user = data.userByName(authenticate.getUsername());
        if (user == null) {
            return NorvivexProto.Reject.RejectType.InvalidUsername;
        }
        if (!DigestUtils.sha256Hex(user.password).equals(authenticate.getPassword())) {
            return NorvivexProto.Reject.RejectType.WrongUserPassword;
        }
        if (user.link != null) {
            return NorvivexProto.Reject.RejectType.UsernameInUse;
        }
        user.link = link;
        user.channelId = data.root().id;
        link.user = user;
        link.session = ++lastSession;
        for (StubData.Channel channel : data.channels) {
            link.send(MessageType.ChannelState, channelState(channel));
        }
        for (StubData.User each : data.users) {
            link.send(MessageType.UserState, userState(each));
        }
        link.send(MessageType.ServerSync, NorvivexProto.ServerSync.newBuilder()
                .setSession(link.session)
                .setUserId(user.id)
                .build());
        broadcast(MessageType.UserState, userState(user));
        sessions.add(link);
        logger.warn("{} logged in (session {}, client {})", user.name, link.session, authenticate.getClientVersion());
        return null;
    }

    /** The link closed: its user goes offline for the others. */
    synchronized void logout(LinkSession link) {
        StubData.User user = link.user;
        if (user == null || user.link != link) {
            return;
        }
        sessions.remove(link);
        floors.values().remove(link);
        user.link = null;
        broadcast(MessageType.UserState, userState(user));
        logger.warn("{} logged out (session {})", user.name, link.session);
    }

    /** A console changed a user: a channel move (online users only) and/or configs; all are told. */
    synchronized void changeUser(NorvivexProto.UserState change) {
        StubData.User user = data.userById(change.getUserId());
        if (user == null) {
            logger.warn("UserState for unknown user {}", change.getUserId());
            return;
        }
        if (change.hasChannelId()) {
            if (user.link != null && data.channel(change.getChannelId()) != null) {
                if (user.channelId != change.getChannelId() && floors.remove(user.channelId, user.link)) {
                    user.link.send(MessageType.PttState, NorvivexProto.PttState.newBuilder().setChannelId(user.channelId).build());
                }
                user.channelId = change.getChannelId();
            } else {
                logger.warn("{} cannot move to channel {}", user.name, change.getChannelId());
            }
        }
        for (NorvivexProto.KeyValue keyValue : change.getConfigList()) {
            if (keyValue.getValue().isEmpty()) {
                user.config.remove(keyValue.getKey());
            } else {
                user.config.put(keyValue.getKey(), keyValue.getValue());
            }
        }
        // Listening changes are applied and passed on as they came (id, or -(id + 1) to stop).
        Set<Integer> heard = listening.computeIfAbsent(user.id, id -> ConcurrentHashMap.newKeySet());
        for (long entry : change.getListeningChannelsList()) {
            if (entry >= 0) {
                heard.add((int) entry);
            } else {
                heard.remove((int) (-entry - 1));
            }
        }
        broadcast(MessageType.UserState, userState(user).toBuilder()
                .addAllListeningChannels(change.getListeningChannelsList())
                .build());
    }

    /** Hands a notification to the logged-in users it names, with the sender as actor. */
    synchronized void relayNotification(LinkSession from, NorvivexProto.Notification notification) {
        NorvivexProto.Notification relayed = notification.toBuilder().setActor(from.user.id).build();
        for (int userId : notification.getUserIdList()) {
            StubData.User user = data.userById(userId);
            if (user != null && user.link != null) {
                user.link.send(MessageType.Notification, relayed);
            }
        }
    }

    /**
     * Grants the floor of the user's channel when nobody else holds it (an emergency request takes
     * it from the holder), or gives it back; the user is told the floor state either way.
     */
    synchronized void requestFloor(LinkSession link, NorvivexProto.PttRequest request) {
        int channelId = link.user.channelId;
        LinkSession holder = floors.get(channelId);
        boolean granted;
        if (request.getOn()) {
            granted = holder == null || holder == link || request.getEmergency();
            if (granted && holder != null && holder != link) {
                holder.send(MessageType.PttState, NorvivexProto.PttState.newBuilder().setChannelId(channelId).build());
            }
            if (granted) {
                floors.put(channelId, link);
            }
        } else {
            granted = false;
            floors.remove(channelId, link);
        }
        logger.info("Floor of channel {}: {} {}", channelId, link.user.name,
                request.getOn() ? (granted ? "granted" : "rejected") : "released");
        link.send(MessageType.PttState, NorvivexProto.PttState.newBuilder()
                .setGranted(granted)
                .setChannelId(channelId)
                .build());
    }

    /** Passes a voice frame of the floor holder to the other users in its channel or listening to it. */
    synchronized void relayVoice(LinkSession from, NorvivexProto.VoicePacket packet) {
        int channelId = from.user.channelId;
        if (floors.get(channelId) != from) {
            return;
        }
        NorvivexProto.VoicePacket relayed = packet.toBuilder().setSession(from.session).setTarget(channelId).build();
        for (LinkSession session : sessions) {
            if (session != from && (session.user.channelId == channelId
                    || listening.getOrDefault(session.user.id, Set.of()).contains(channelId))) {
                session.send(MessageType.VoicePacket, relayed);
            }
        }
    }

    /** Sends to every logged-in link. */
    private void broadcast(MessageType type, MessageLite message) {
        for (LinkSession session : sessions) {
            session.send(type, message);
        }
    }

    private NorvivexProto.ChannelState channelState(StubData.Channel channel) {
        NorvivexProto.ChannelState.Builder state = NorvivexProto.ChannelState.newBuilder()
                .setChannelId(channel.id)
                .setName(channel.name)
                .setCanEnter(true)
                .setCanListen(true)
                .setCanSpeak(true)
                .setCreateTime(startTime);
        if (channel.parent != null) {
            state.setParent(channel.parent);
        }
        channel.config.forEach((key, value) ->
                state.addConfig(NorvivexProto.KeyValue.newBuilder().setKey(key).setValue(value)));
        return state.build();
    }

    private NorvivexProto.UserState userState(StubData.User user) {
        NorvivexProto.UserState.Builder state = NorvivexProto.UserState.newBuilder()
                .setUserId(user.id)
                .setName(user.name)
                .setAlias(user.alias)
                .setUserType(user.type)
                .setOnline(user.link != null);
        if (user.link != null) {
            state.setSession(user.link.session).setChannelId(user.channelId);
        }
        user.config.forEach((key, value) ->
                state.addConfig(NorvivexProto.KeyValue.newBuilder().setKey(key).setValue(value)));
        return state.build();
    }

    // ------------------------------------------------------------------ REST session

    /** Checks the user id and password (wire form) and issues a token, or returns null. */
    String issueToken(int userId, String password) {
        StubData.User user = data.userById(userId);
        if (user == null || !DigestUtils.sha256Hex(user.password).equals(password)) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Token(userId, System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        return token;
    }

    /** Whether the token was issued here, is not removed and has not expired. */
    boolean isValidToken(String token) {
        Token issued = token != null ? tokens.get(token) : null;
        return issued != null && issued.expiresAt() > System.currentTimeMillis();
    }

    void removeToken(String token) {
        tokens.remove(token);
        endStreams(token);
    }

    /** The general setting of that name, or null. */
    String setting(String name) {
        return data.settings.get(name);
    }

    long pingPeriodMs() {
        return Long.parseLong(data.settings.get("ping_period"));
    }

    void streamOpened(Socket socket, String token) {
        streams.put(socket, token);
    }

    void streamClosed(Socket socket) {
        streams.remove(socket);
    }

    /** Closes the event streams opened with that token. */
    void endStreams(String token) {
        streams.forEach((socket, streamToken) -> {
            if (streamToken.equals(token)) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
        });
    }
}
