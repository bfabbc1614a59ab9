// Stand-in for the dispatcher server (stubs/): not part of the console. The recorder: a small HTTP
// service of its own on a loopback port, its state and the records of the calls the stand-in carried.
package norvivex.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Plain HTTP on 127.0.0.1 (the address goes to each user as the config recorder_url, the key the
 * consoles send as recorder_key, from the data file's setting recorder_key):
 * <ul>
 * <li>GET /logger_state.json (header Norvivex-Recorder-Key must match the key, else 403):
 * {"logger_state":{"recording_state":0|1|2}};</li>
 * <li>GET /records.json?server_id=S&amp;user_id=U&amp;limit=N: {"records":[...]}, the newest N records of the
 * calls the user talked or listened in: each PTT floor grant in a channel (or an individual call)
 * until its release, with the channel, sender, the users listening, begin/end and whether the channel
 * was an emergency.</li>
 * </ul>
 * Console commands: {@code recorder-state <0|1|2|busy>} (busy answers 422), {@code recorder-key <key>}
 * (the key the recorder expects), {@code recorder-down}, {@code recorder-up}, {@code records}.
 */
final class Recorder {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");

    private final StubServer server;
    private final List<JsonObject> records = new CopyOnWriteArrayList<>();
    /** The open record of each channel (floor key). */
    private final Map<Integer, JsonObject> open = new ConcurrentHashMap<>();
    private HttpServer http;
    private int port;
    private volatile String state = "2";
    private volatile String key;
    private int lastCallId;

    Recorder(StubServer server) throws IOException {
        this.server = server;
        key = server.setting("recorder_key");
        up(0);
        for (StubData.User user : server.data.users) {
            user.config.put("recorder_url", "http://127.0.0.1:" + port);
            if (key != null) {
                user.config.put("recorder_key", key);
            }
        }
        server.registerCommand("recorder-state", words -> "recording state " + (state = words[1]));
        server.registerCommand("recorder-key", words -> "recorder key " + (key = words[1]));
        server.registerCommand("recorder-down", words -> {
            http.stop(0);
            return "recorder down";
        });
        server.registerCommand("recorder-up", words -> {
            try {
                up(port);
                return "recorder up on " + port;
            } catch (IOException failure) {
                return failure.toString();
            }
        });
        server.registerCommand("records", words -> records.toString());
    }

    private void up(int onPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), onPort), 10);
        http.createContext("/logger_state.json", exchange -> {
            if (key != null && !key.equals(exchange.getRequestHeaders().getFirst("Norvivex-Recorder-Key"))) {
                respond(exchange, 403, "{\"message\":\"wrong recorder key\"}");
            } else if ("busy".equals(state)) {
                respond(exchange, 422, "{\"message\":\"recorder busy\"}");
            } else {
                respond(exchange, 200, "{\"logger_state\":{\"recording_state\":" + state + "}}");
            }
        });
        http.createContext("/records.json", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            int userId = Integer.parseInt(query.replaceAll(".*user_id=(-?\\d+).*", "$1"));
            int limit = Integer.parseInt(query.replaceAll(".*limit=(\\d+).*", "$1"));
            JsonArray list = new JsonArray();
            List<JsonObject> newest = new ArrayList<>(records);
            java.util.Collections.reverse(newest);
            for (JsonObject record : newest) {
                if (list.size() < limit && involves(record, userId)) {
                    list.add(record);
                }
            }
            JsonObject body = new JsonObject();
            body.add("records", list);
            respond(exchange, 200, body.toString());
        });
        http.start();
        port = http.getAddress().getPort();
    }

    /** The floor of a channel (or an individual call, a negative key) was granted to or released by the user. */
    synchronized void onFloor(int channelId, StubData.User user, boolean granted) {
        JsonObject current = open.get(channelId);
        if (current != null && (granted || current.getAsJsonObject("sender").get("id").getAsInt() == user.id)) {
            close(channelId);
        }
        if (!granted) {
            return;
        }
        StubData.Channel channel = server.data.channel(channelId);
        JsonObject record = new JsonObject();
        long now = System.currentTimeMillis();
        record.addProperty("serverId", 1);
        record.addProperty("callId", ++lastCallId);
        record.addProperty("callType", channelId < 0 ? 2 : 1);
        record.addProperty("recordType", channelId < 0 ? "INDIVIDUAL_CALL" : "GROUP_CALL");
        JsonObject channelJson = new JsonObject();
        channelJson.addProperty("id", channelId);
        channelJson.addProperty("name", channel != null ? channel.name : "");
        record.add("channel", channelJson);
        record.addProperty("emergency", channel != null && !channel.config.getOrDefault("emergency", "").isEmpty());
        record.addProperty("begin", OffsetDateTime.now().format(TIME));
        record.addProperty("beginMs", now);
        record.add("sender", user(user));
        record.add("user", user(user));
        JsonArray ptts = new JsonArray();
        ptts.add(change(user.id, record.get("begin").getAsString()));
        record.add("pttsChanges", ptts);
        JsonArray listeners = new JsonArray();
        for (StubData.User other : server.data.users) {
            if (other != user && StubData.isOnline(other) && other.channelId == channelId) {
                listeners.add(change(other.id, record.get("begin").getAsString()));
            }
        }
        record.add("listenersChanges", listeners);
        open.put(channelId, record);
    }

    private void close(int channelId) {
        JsonObject record = open.remove(channelId);
        long duration = System.currentTimeMillis() - record.remove("beginMs").getAsLong();
        record.addProperty("end", OffsetDateTime.now().format(TIME));
        record.addProperty("duration", duration);
        record.addProperty("length", (int) (duration / 1000));
        record.addProperty("missed", false);
        records.add(record);
    }

    private static boolean involves(JsonObject record, int userId) {
        if (record.getAsJsonObject("sender").get("id").getAsInt() == userId) {
            return true;
        }
        for (var change : record.getAsJsonArray("listenersChanges")) {
            if (change.getAsJsonObject().get("userId").getAsInt() == userId) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject user(StubData.User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("name", user.name);
        json.addProperty("nameAlias", user.alias);
        return json;
    }

    private static JsonObject change(int userId, String begin) {
        JsonObject json = new JsonObject();
        json.addProperty("userId", userId);
        json.addProperty("begin", begin);
        return json;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    void stop() {
        http.stop(0);
    }
}
