// Stand-in for the dispatcher server (stubs/): not part of the console. It lets the console's own
// code run against a server here: the protobuf message link, the REST requests and the event stream.
package norvivex.stub;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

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
    /** The address book of the phonebook API. */
    private final long startTime = System.currentTimeMillis();
    private final StubTls tls;
    private final SSLServerSocket serverSocket;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private final List<LinkSession> sessions = new CopyOnWriteArrayList<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    /** Open event streams and the token each was opened with. */
    private final Map<Socket, String> streams = new ConcurrentHashMap<>();
    private final Map<Socket, OutputStream> streamOutputs = new ConcurrentHashMap<>();
    /** The floor of each channel: the link that holds it. */
    private final Map<Integer, LinkSession> floors = new ConcurrentHashMap<>();
    /** The channels each user listens to besides its own. */
    private final Map<Integer, Set<Integer>> listening = new ConcurrentHashMap<>();
    /** "METHOD path" of every REST request and event stream asked for, in arrival order. */
    final List<String> received = new CopyOnWriteArrayList<>();
    /** "METHOD path" of every REST request answered 401, in arrival order. */
    final List<String> refused = new CopyOnWriteArrayList<>();
    /** The bodies of the journal records the consoles wrote, in arrival order. */
    final List<String> journal = new CopyOnWriteArrayList<>();
    /** The parties the stand-in plays behind its agent users. */
    private final List<Agent> agents = new CopyOnWriteArrayList<>();
    /** The individual calls between consoles. */
    private final IndividualCalls individualCalls = new IndividualCalls(this);
    /** The commands typed on the stand-in's console, by their first word. */
    private final Map<String, Function<String[], String>> commands = new ConcurrentHashMap<>();
    /** The phonebook REST's address books (after the commands: it registers one). */
    final PhoneBook phoneBook = new PhoneBook(this);
    /** The connector REST's trunks and cross-server connections. */
    final Connector connector;
    /** The call-request queue (after the commands: it registers some). */
    final CallQueue callQueue = new CallQueue(this);
    /** The event journal's entries (after the commands: it registers some). */
    final JournalEntries journalEntries = new JournalEntries(this);
    /** The user journal: the calls of each user, missed ones pushed to the user. */
    final UserJournals userJournals = new UserJournals(this);
    /** The issue tracker's Redmine back end (after the commands: it registers some). */
    final Redmine redmine = new Redmine(this);
    /** Emergencies and lone worker protection (set in the constructor: it reads the data). */
    Emergencies emergencies;
    ChatRelay chat;
    StatusMessages statusMessages;
    final FileStore files = new FileStore();
    /** The face-recognition SOAP service (its address is the server config fr_ip). */
    private final FaceCheck faceCheck;
    /** The recorder's own HTTP service. */
    Recorder recorder;
    /** The map: zones and zone events (set in the constructor: it reads the users). */
    MapZones mapZones;
    private int lastSession;
    /** The last channel id given; call channels get ids from 500 on, apart from the data file's user and channel ids and the sessions. */
    private int lastChannelId = 499;
    private volatile boolean stopped;

    private record Token(int userId, long expiresAt) {
    }

    private StubServer(int port) throws IOException, GeneralSecurityException {
        data = StubData.load();
        for (StubData.User user : data.users) {
            if (user.agent) {
                user.channelId = user.channel != null ? user.channel : data.root().id;
            }
        }
        for (StubData.Channel channel : data.channels) {
            lastChannelId = Math.max(lastChannelId, channel.id);
        }
        lastSession = 1000;
        addAgent(new DeviceAgent(this));
        addAgent(new SipGateway(this));
        addAgent(new TetraBridge(this));
        addAgent(new LxrGate(this));
        addAgent(new FieldChat(this));
        addAgent(connector = new Connector(this));
        addAgent(emergencies = new Emergencies(this));
        chat = new ChatRelay(this);
        statusMessages = new StatusMessages(this);
        faceCheck = FaceCheck.start(this);
        recorder = new Recorder(this);
        mapZones = new MapZones(this);
        new FloorPlanFiles(this);
        new FieldRoutes(this);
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
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            if (!line.isBlank()) {
                System.out.println(running().command(line));
            }
        }
    }

    /** Runs a command typed on the stand-in's console (the first word names it) and returns its answer. */
    String command(String line) {
        String[] words = line.trim().split("\\s+");
        Function<String[], String> command = commands.get(words[0]);
        return command != null ? command.apply(words) : "unknown command; known: " + new TreeSet<>(commands.keySet());
    }

    /** The logged-in links. */
    List<LinkSession> links() {
        return sessions;
    }

    void registerCommand(String name, Function<String[], String> command) {
        commands.put(name, command);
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
        faceCheck.stop();
        recorder.stop();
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
     * Logs the link in as the named user: sends the channels, the users, the server configs (the data
     * file's settings) and the sync, and tells the other consoles. Returns the reject type, or null
     * when logged in.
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
            if (!channel.hiddenFrom.contains(user.id)) {
                link.send(MessageType.ChannelState, channelState(channel));
            }
        }
        for (StubData.User each : data.users) {
            link.send(MessageType.UserState, userState(each));
        }
        NorvivexProto.ServerConfig.Builder configs = NorvivexProto.ServerConfig.newBuilder();
        data.settings.forEach((key, value) -> configs.addConfig(NorvivexProto.KeyValue.newBuilder().setKey(key).setValue(value)));
        link.send(MessageType.ServerConfig, configs.build());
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
        individualCalls.end(user);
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
            if (StubData.isOnline(user) && data.channel(change.getChannelId()) != null) {
                if (user.link != null && user.channelId != change.getChannelId() && floors.remove(user.channelId, user.link)) {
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
        agents.forEach(agent -> agent.onUserChanged(user));
    }

    /**
     * A console's ChannelState: a new temporary channel (no id yet) gets the next id; otherwise the
     * named channel takes the sent configs (an empty value removes the key). All who see it are told.
     */
    synchronized void changeChannel(NorvivexProto.ChannelState state) {
        boolean created = state.getTemporary() && state.getChannelId() == 0;
        StubData.Channel channel = created ? new StubData.Channel() : data.channel(state.getChannelId());
        if (channel == null) {
            logger.warn("ChannelState for unknown channel {}", state.getChannelId());
            return;
        }
        if (created) {
            channel.id = ++lastChannelId;
            channel.name = state.getName();
            channel.parent = state.getParent();
            channel.temporary = true;
            channel.createTime = System.currentTimeMillis();
            data.channels.add(channel);
            logger.info("Channel {} '{}' created under {}", channel.id, channel.name, channel.parent);
        }
        for (NorvivexProto.KeyValue keyValue : state.getConfigList()) {
            if (keyValue.getValue().isEmpty()) {
                channel.config.remove(keyValue.getKey());
            } else {
                channel.config.put(keyValue.getKey(), keyValue.getValue());
            }
        }
        for (LinkSession session : sessions) {
            if (!channel.hiddenFrom.contains(session.user.id)) {
                session.send(MessageType.ChannelState, channelState(channel));
            }
        }
        agents.forEach(agent -> agent.onChannelChanged(channel, created));
    }

    /** The user's console no longer sees the channel: it is told of its removal and of none of its changes. */
    synchronized void hideChannel(StubData.Channel channel, StubData.User user) {
        channel.hiddenFrom.add(user.id);
        user.link.send(MessageType.ChannelRemove, NorvivexProto.ChannelRemove.newBuilder().setChannelId(channel.id).build());
    }

    /** Removes a channel: its users go to its parent channel first, then all are told. */
    synchronized void removeChannel(int channelId) {
        StubData.Channel channel = data.channel(channelId);
        if (channel == null || channel.parent == null) {
            logger.warn("ChannelRemove of channel {} refused", channelId);
            return;
        }
        for (StubData.User user : data.users) {
            if (StubData.isOnline(user) && user.channelId == channelId) {
                moveUser(user, channel.parent);
            }
        }
        data.channels.remove(channel);
        floors.remove(channelId);
        broadcast(MessageType.ChannelRemove, NorvivexProto.ChannelRemove.newBuilder().setChannelId(channelId).build());
        logger.info("Channel {} '{}' removed", channelId, channel.name);
        agents.forEach(agent -> agent.onChannelRemoved(channel));
    }

    /** Moves an online user (an agent's included) to the channel; all are told. */
    synchronized void moveUser(StubData.User user, int channelId) {
        user.channelId = channelId;
        broadcast(MessageType.UserState, userState(user));
    }

    /** Sets (or, with null, removes) a user's configs, as the party it plays does; all are told. */
    synchronized void putUserConfig(StubData.User user, Map<String, String> configs) {
        configs.forEach((key, value) -> {
            if (value == null) {
                user.config.remove(key);
            } else {
                user.config.put(key, value);
            }
        });
        broadcast(MessageType.UserState, userState(user));
    }

    /** Sends a notification from a user (an agent) to the logged-in users it names. */
    synchronized void sendNotification(StubData.User from, NorvivexProto.Notification notification) {
        NorvivexProto.Notification sent = notification.toBuilder().setActor(from.id).build();
        for (int userId : notification.getUserIdList()) {
            StubData.User user = data.userById(userId);
            if (user != null && user.link != null) {
                user.link.send(MessageType.Notification, sent);
            }
        }
    }

    /** Registers a party the stand-in plays. */
    void addAgent(Agent agent) {
        agents.add(agent);
    }

    /** Hands a notification to the logged-in users it names, with the sender as actor. */
    synchronized void relayNotification(LinkSession from, NorvivexProto.Notification notification) {
        NorvivexProto.Notification relayed = notification.toBuilder().setActor(from.user.id).build();
        individualCalls.onRelayed(from.user, relayed);
        userJournals.onRelayed(from.user, relayed);
        for (int userId : notification.getUserIdList()) {
            StubData.User user = data.userById(userId);
            if (user != null && user.link != null) {
                user.link.send(MessageType.Notification, relayed);
            } else if (user != null && user.agent) {
                agents.forEach(agent -> agent.onNotification(user, from.user, relayed));
            }
        }
    }

    /**
     * Grants the floor of the user's channel when nobody else holds it (an emergency request takes
     * it from the holder), or gives it back; the user is told the floor state either way.
     */
    synchronized void requestFloor(LinkSession link, NorvivexProto.PttRequest request) {
        int channelId = individualCalls.floor(link.user);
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
        recorder.onFloor(channelId, link.user, request.getOn() && granted);
        logger.info("Floor of channel {}: {} {}", channelId, link.user.name,
                request.getOn() ? (granted ? "granted" : "rejected") : "released");
        link.send(MessageType.PttState, NorvivexProto.PttState.newBuilder()
                .setGranted(granted)
                .setChannelId(channelId)
                .build());
    }

    /** Passes a voice frame of the floor holder to the other users in its channel or listening to it. */
    synchronized void relayVoice(LinkSession from, NorvivexProto.VoicePacket packet) {
        int channelId = individualCalls.floor(from.user);
        if (floors.get(channelId) != from) {
            return;
        }
        NorvivexProto.VoicePacket relayed = packet.toBuilder().setSession(from.session).setTarget(channelId).build();
        for (LinkSession session : sessions) {
            if (session != from && (individualCalls.floor(session.user) == channelId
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
                .setCreateTime(channel.createTime > 0 ? channel.createTime : startTime);
        if (channel.parent != null) {
            state.setParent(channel.parent);
        }
        state.setTemporary(channel.temporary);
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
                .setOnline(StubData.isOnline(user));
        if (StubData.isOnline(user)) {
            state.setSession(user.link != null ? user.link.session : user.id).setChannelId(user.channelId);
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

    /** The user a token was issued to, or -1. */
    int userIdOf(String token) {
        Token issued = token != null ? tokens.get(token) : null;
        return issued != null ? issued.userId() : -1;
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

    /** A console set server configs (e.g. fplns after a floor plans edit): kept, and all are told. */
    synchronized void putServerConfig(NorvivexProto.ServerConfig config) {
        config.getConfigList().forEach(keyValue -> data.settings.put(keyValue.getKey(), keyValue.getValue()));
        broadcast(MessageType.ServerConfig, config);
    }

    /** The general setting of that name, or null. */
    String setting(String name) {
        return data.settings.get(name);
    }

    long pingPeriodMs() {
        return Long.parseLong(data.settings.get("ping_period"));
    }

    void streamOpened(Socket socket, String token, OutputStream out) {
        streams.put(socket, token);
        streamOutputs.put(socket, out);
    }

    /** Sends an event to every open event stream. */
    void pushEvent(String event, String data) {
        streamOutputs.forEach((socket, out) -> {
            try {
                writeEvent(out, event, data);
            } catch (IOException failure) {
                logger.info("Event {} not sent: {}", event, failure.toString());
            }
        });
    }

    /** Sends an event to the open event streams of one user. */
    void pushEventTo(int userId, String event, String data) {
        streamOutputs.forEach((socket, out) -> {
            try {
                if (userIdOf(streams.get(socket)) == userId) {
                    writeEvent(out, event, data);
                }
            } catch (IOException failure) {
                logger.info("Event {} not sent: {}", event, failure.toString());
            }
        });
    }

    /** Writes one server-sent event (data on one line) and flushes it. */
    static void writeEvent(OutputStream out, String event, String data) throws IOException {
        synchronized (out) {
            out.write(("event: " + event + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    void streamClosed(Socket socket) {
        streams.remove(socket);
        streamOutputs.remove(socket);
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
