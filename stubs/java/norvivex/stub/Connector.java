// Stand-in for the dispatcher server (stubs/): not part of the console. The connector of the
// server: its trunks and the cross-server connections that join channels across them, held in
// memory and seeded from the "connector" section of stub-server-data.json.
package norvivex.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import de.vontis.vontis.NorvivexProto;

/**
 * The connector REST under /api/connector/:
 * <ul>
 * <li>GET trunks: {"trunks":[{"id","name","local"}]}; the local trunk is this server's own;</li>
 * <li>GET connections: {"connections":[...]}; POST connections {"name","priority","points":[{"trunk_id",
 * "channel_id"}]}: {"connection":{...}} with ids given; PUT connections/{id}: the same, the connection
 * replaced; DELETE connections/{id}: {"success":true}. Unknown ids 404, no name or an unknown trunk 400.</li>
 * </ul>
 * A channel of this server in a connection carries the connection's name in its config "crch"
 * (removed when it leaves all connections). A changed connection is pushed to the event streams as
 * {@code conn_update}; a removed channel leaves the connections it was in.
 */
final class Connector implements Agent {
    static final String PATH = "/api/connector/";

    static final class Trunk {
        int id;
        String name;
        boolean local;
    }

    static final class Point {
        Integer id;
        Integer trunk_id;
        Integer channel_id;
        String channel_name;
        Integer connection_id;
    }

    static final class Connection {
        Integer id;
        String name;
        Integer priority;
        List<Point> points = new ArrayList<>();
    }

    private static final class Seed {
        Section connector = new Section();
    }

    private static final class Section {
        List<Trunk> trunks = new ArrayList<>();
        List<Connection> connections = new ArrayList<>();
    }

    record Answer(int status, Map<String, ?> json) {
    }

    private final Gson gson = new Gson();
    private final StubServer server;
    private final List<Trunk> trunks;
    private final Map<Integer, Connection> connections = new LinkedHashMap<>();
    /** The channels this connector marked with "crch". */
    private final Set<Integer> marked = new HashSet<>();
    private int lastId;

    Connector(StubServer server) {
        this.server = server;
        try (InputStream in = Connector.class.getResourceAsStream(StubData.RESOURCE);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Section seed = new Gson().fromJson(reader, Seed.class).connector;
            trunks = seed.trunks;
            for (Connection connection : seed.connections) {
                connections.put(connection.id, connection);
                lastId = Math.max(lastId, connection.id);
                for (Point point : connection.points) {
                    lastId = Math.max(lastId, point.id != null ? point.id : 0);
                }
            }
        } catch (IOException | RuntimeException failure) {
            throw new IllegalStateException("connector seed: " + failure, failure);
        }
        server.registerCommand("connections", words -> list());
        server.registerCommand("conn-rename", this::rename);
        server.registerCommand("conn-drop", this::drop);
        mark();
    }

    /** Answers under the server's lock, which also guards the channel changes it makes. */
    Answer answer(String method, String path, String body) {
        synchronized (server) {
            return answerLocked(method, path, body);
        }
    }

    private Answer answerLocked(String method, String path, String body) {
        String rest = path.substring(PATH.length());
        if ("GET".equals(method) && "trunks".equals(rest)) {
            return new Answer(200, Map.of("trunks", trunks));
        }
        if ("GET".equals(method) && "connections".equals(rest)) {
            return new Answer(200, Map.of("connections", new ArrayList<>(connections.values())));
        }
        if ("POST".equals(method) && "connections".equals(rest)) {
            Connection connection = parse(body);
            String invalid = invalid(connection);
            if (invalid != null) {
                return failure(400, invalid);
            }
            connection.id = ++lastId;
            store(connection);
            return new Answer(200, Map.of("connection", connection));
        }
        if (rest.startsWith("connections/")) {
            Integer id;
            try {
                id = Integer.valueOf(rest.substring("connections/".length()));
            } catch (NumberFormatException notNumber) {
                return failure(404, "No connection " + rest);
            }
            if (!connections.containsKey(id)) {
                return failure(404, "No connection " + id);
            }
            if ("DELETE".equals(method)) {
                connections.remove(id);
                mark();
                return new Answer(200, Map.of("success", true));
            }
            if ("PUT".equals(method)) {
                Connection connection = parse(body);
                String invalid = invalid(connection);
                if (invalid != null) {
                    return failure(400, invalid);
                }
                connection.id = id;
                store(connection);
                server.pushEvent("conn_update", gson.toJson(connection));
                return new Answer(200, Map.of("connection", connection));
            }
        }
        return failure(404, "No " + method + " " + path);
    }

    private Connection parse(String body) {
        try {
            return gson.fromJson(body, Connection.class);
        } catch (JsonParseException broken) {
            return null;
        }
    }

    private String invalid(Connection connection) {
        if (connection == null || connection.name == null || connection.name.isBlank()) {
            return "A connection needs a name";
        }
        if (connection.points == null) {
            connection.points = new ArrayList<>();
        }
        for (Point point : connection.points) {
            if (trunk(point.trunk_id) == null || point.channel_id == null) {
                return "A point needs a known trunk and a channel";
            }
        }
        return null;
    }

    /** Gives the points their ids and local channel names, keeps the connection and marks its channels. */
    private void store(Connection connection) {
        for (Point point : connection.points) {
            if (point.id == null) {
                point.id = ++lastId;
            }
            point.connection_id = connection.id;
            StubData.Channel channel = trunk(point.trunk_id).local ? server.data.channel(point.channel_id) : null;
            if (channel != null) {
                point.channel_name = channel.name;
            }
        }
        connections.put(connection.id, connection);
        mark();
    }

    private Trunk trunk(Integer id) {
        return trunks.stream().filter(trunk -> id != null && trunk.id == id).findFirst().orElse(null);
    }

    /** Sets "crch" on each local channel of a connection to its name and removes it from channels no longer in one. */
    private void mark() {
        Map<Integer, String> names = new LinkedHashMap<>();
        for (Connection connection : connections.values()) {
            for (Point point : connection.points) {
                if (trunk(point.trunk_id).local && server.data.channel(point.channel_id) != null) {
                    names.putIfAbsent(point.channel_id, connection.name);
                }
            }
        }
        for (Integer channelId : new ArrayList<>(marked)) {
            if (!names.containsKey(channelId) && server.data.channel(channelId) != null) {
                crch(channelId, "");
            }
        }
        marked.clear();
        names.forEach((channelId, name) -> {
            if (!name.equals(server.data.channel(channelId).config.get("crch"))) {
                crch(channelId, name);
            }
            marked.add(channelId);
        });
    }

    private void crch(int channelId, String name) {
        server.changeChannel(NorvivexProto.ChannelState.newBuilder().setChannelId(channelId)
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("crch").setValue(name)).build());
    }

    /** A removed channel leaves its connections; each changed connection is pushed (called under the server's lock). */
    @Override
    public void onChannelRemoved(StubData.Channel channel) {
        marked.remove(channel.id);
        for (Connection connection : connections.values()) {
            if (connection.points.removeIf(point -> trunk(point.trunk_id).local && point.channel_id == channel.id)) {
                server.pushEvent("conn_update", gson.toJson(connection));
            }
        }
    }

    /** The console command "connections": each connection with its points, one a line. */
    private String list() {
        synchronized (server) {
            return listLocked();
        }
    }

    private String listLocked() {
        StringBuilder text = new StringBuilder();
        for (Connection connection : connections.values()) {
            text.append(connection.id).append(' ').append(connection.name).append(" (priority ").append(connection.priority).append("):");
            for (Point point : connection.points) {
                text.append(' ').append(point.trunk_id).append('/').append(point.channel_id);
            }
            text.append('\n');
        }
        return text.isEmpty() ? "no connections" : text.toString().trim();
    }

    /** The console command "conn-rename id name...": the connection renamed on the far side, pushed to the consoles. */
    private String rename(String[] words) {
        synchronized (server) {
            return renameLocked(words);
        }
    }

    private String renameLocked(String[] words) {
        Connection connection = words.length > 2 ? connections.get(Integer.valueOf(words[1])) : null;
        if (connection == null) {
            return "usage: conn-rename <connection id> <name...>";
        }
        connection.name = String.join(" ", List.of(words).subList(2, words.length));
        mark();
        server.pushEvent("conn_update", gson.toJson(connection));
        return "connection " + connection.id + " renamed to " + connection.name;
    }

    /** The console command "conn-drop id": the connection removed on the far side; the consoles see it on their next refresh. */
    private String drop(String[] words) {
        synchronized (server) {
            Connection connection = words.length > 1 ? connections.remove(Integer.valueOf(words[1])) : null;
            if (connection == null) {
                return "usage: conn-drop <connection id>";
            }
            mark();
            return "connection " + connection.id + " dropped";
        }
    }

    private static Answer failure(int status, String message) {
        return new Answer(status, Map.of("success", false, "message", message));
    }
}
