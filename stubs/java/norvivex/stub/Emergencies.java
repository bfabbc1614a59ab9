// Stand-in for the dispatcher server (stubs/): not part of the console. Emergencies (SOS) and lone
// worker protection (LWP): the emergency call of a console, the emergency events and the LWP users.
package norvivex.stub;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.vontis.vontis.NorvivexProto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <ul>
 * <li>A {@code CallReq} with called session 0 from a user with {@code allow_em} (default 1) marks the
 * user's channel as the emergency channel: its {@code emergency} config names the user. The mark goes
 * when that user leaves the channel or is sent the {@code emergency_stop} notification.</li>
 * <li>POST /actions/emergency/start {"event": ...}: keeps the event under a new id, pushes it as an
 * {@code emergency} event and answers {"id": n}; POST /actions/emergency/stop {"event": {"id": n}}
 * marks it stopped; GET /actions/emergency/list?per_page=&filters= answers {"events": [...]}, newest
 * first, filtered by {@code user_id} and {@code type} ("=").</li>
 * <li>GET/PUT /actions/lwp/users ({"users": [...]}, merged by userId), POST /actions/lwp/users/init
 * (a record for every user that has none). Seeded from the users with config {@code lwp} = 1. A
 * lastSensorCheck set to {@link #SENSOR_CHECK_REQUEST} asks the device for a check: a moment later
 * its record carries the time of the check.</li>
 * <li>Typed: {@code sos <user> [text]}, {@code emergency-update <id> <text>}, {@code battery <user>
 * <percent>}, {@code emergencies}.</li>
 * </ul>
 */
final class Emergencies implements Agent {
    private static final Logger logger = LoggerFactory.getLogger(Emergencies.class.getName());
    private static final Gson gson = new Gson();
    static final String START_PATH = "/actions/emergency/start";
    static final String STOP_PATH = "/actions/emergency/stop";
    static final String LIST_PATH = "/actions/emergency/list";
    static final String USERS_PATH = "/actions/lwp/users";
    static final String INIT_PATH = "/actions/lwp/users/init";
    static final String SENSOR_CHECK_REQUEST = "1970-01-01T00:00:01+00:00";
    static final long SENSOR_CHECK_MS = 1000;

    record Answer(int status, Map<String, ?> json) {
    }

    private final StubServer server;
    /** The events by id, oldest first. */
    private final Map<Integer, JsonObject> events = new TreeMap<>();
    /** Ids of the stopped events. */
    final Set<Integer> stopped = ConcurrentHashMap.newKeySet();
    /** The LWP user records by user id. */
    private final Map<Integer, JsonObject> lwpUsers = new TreeMap<>();
    /** The bodies of the LWP user changes (PUT) the consoles sent, in arrival order. */
    final List<String> userChanges = new CopyOnWriteArrayList<>();
    private int lastId;

    Emergencies(StubServer server) {
        this.server = server;
        for (StubData.User user : server.data.users) {
            if ("1".equals(user.config.get("lwp"))) {
                lwpUsers.put(user.id, lwpRecord(user.id));
            }
        }
        server.registerCommand("sos", this::sos);
        server.registerCommand("emergency-update", this::update);
        server.registerCommand("battery", this::battery);
        server.registerCommand("emergencies", words -> list());
    }

    // ------------------------------------------------------------------ emergency call

    /** The emergency call: the caller's channel becomes its emergency channel, all are told. */
    void callRequest(StubData.User user, NorvivexProto.CallReq request) {
        if (request.getCalledSession() != 0) {
            logger.warn("CallReq to session {} from {} is not handled", request.getCalledSession(), user.name);
            return;
        }
        if ("0".equals(user.config.getOrDefault("allow_em", "1"))) {
            logger.warn("Emergency call of {} refused: allow_em is 0", user.name);
            return;
        }
        markEmergency(user);
    }

    private void markEmergency(StubData.User user) {
        synchronized (server) {
            setEmergency(user.channelId, String.valueOf(user.id));
            // The user's own state goes out again, so its console sees itself in the emergency channel.
            server.moveUser(user, user.channelId);
        }
        logger.warn("Emergency of {} in channel {}", user.name, user.channelId);
    }

    private void setEmergency(int channelId, String value) {
        server.changeChannel(NorvivexProto.ChannelState.newBuilder().setChannelId(channelId)
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("emergency").setValue(value)).build());
    }

    /** Ends the emergencies the user raised in channels other than {@code except} (-1: all). */
    private void endEmergencies(StubData.User user, int except) {
        for (StubData.Channel channel : new ArrayList<>(server.data.channels)) {
            if (channel.id != except && String.valueOf(user.id).equals(channel.config.get("emergency"))) {
                logger.warn("Emergency of {} in channel {} ended", user.name, channel.id);
                setEmergency(channel.id, "");
            }
        }
    }

    @Override
    public void onUserChanged(StubData.User user) {
        endEmergencies(user, user.channelId);
    }

    @Override
    public void onNotification(StubData.User to, StubData.User from, NorvivexProto.Notification notification) {
        if ("emergency_stop".equals(notification.getType())) {
            endEmergencies(to, -1);
        }
    }

    // ------------------------------------------------------------------ REST

    /** Whether the path is one of these endpoints. */
    static boolean handles(String path) {
        return path.startsWith("/actions/emergency/") || path.startsWith(USERS_PATH);
    }

    synchronized Answer answer(String method, String path, String query, String body) {
        switch (method + " " + path) {
            case "POST " + START_PATH -> {
                JsonObject event = eventOf(body);
                if (event == null) {
                    return new Answer(400, Map.of("success", false, "message", "No event"));
                }
                return new Answer(200, Map.of("id", add(event)));
            }
            case "POST " + STOP_PATH -> {
                JsonObject event = eventOf(body);
                int id = event != null && event.has("id") ? event.get("id").getAsInt() : 0;
                if (!events.containsKey(id)) {
                    return new Answer(404, Map.of("success", false, "message", "No emergency " + id));
                }
                stopped.add(id);
                logger.warn("Emergency {} stopped", id);
                return new Answer(200, Map.of("success", true));
            }
            case "GET " + LIST_PATH -> {
                return new Answer(200, Map.of("events", list(query)));
            }
            case "GET " + USERS_PATH -> {
                return new Answer(200, Map.of("users", new ArrayList<>(lwpUsers.values())));
            }
            case "PUT " + USERS_PATH -> {
                userChanges.add(body);
                for (JsonElement element : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("users")) {
                    JsonObject change = element.getAsJsonObject();
                    JsonObject record = lwpUsers.get(change.get("userId").getAsInt());
                    if (record == null) {
                        return new Answer(400, Map.of("success", false, "message", "No LWP user " + change.get("userId")));
                    }
                    change.entrySet().forEach(entry -> record.add(entry.getKey(), entry.getValue()));
                    if (change.has("lastSensorCheck") && SENSOR_CHECK_REQUEST.equals(change.get("lastSensorCheck").getAsString())) {
                        checkSensors(record);
                    }
                }
                return new Answer(200, Map.of("success", true));
            }
            case "POST " + INIT_PATH -> {
                for (StubData.User user : server.data.users) {
                    lwpUsers.computeIfAbsent(user.id, Emergencies::lwpRecord);
                }
                return new Answer(200, Map.of("success", true));
            }
            default -> {
                return new Answer(404, Map.of("success", false, "message", "No " + method + " " + path));
            }
        }
    }

    private static JsonObject eventOf(String body) {
        try {
            JsonObject object = JsonParser.parseString(body).getAsJsonObject();
            return object.has("event") && object.get("event").isJsonObject() ? object.getAsJsonObject("event") : null;
        } catch (RuntimeException broken) {
            return null;
        }
    }

    /** Keeps the event under a new id and pushes it to the event streams. */
    private int add(JsonObject event) {
        int id = ++lastId;
        event.addProperty("id", id);
        events.put(id, event);
        server.pushEvent("emergency", event.toString());
        logger.warn("Emergency {} of user {}: {}", id, event.get("userId"), event.get("description"));
        return id;
    }

    /** The events newest first, filtered as the query's "filters" say, at most "per_page". */
    private List<JsonObject> list(String query) {
        Map<String, String> params = new TreeMap<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(pair.substring(0, equals),
                        java.net.URLDecoder.decode(pair.substring(equals + 1), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        JsonArray filters = JsonParser.parseString(params.getOrDefault("filters", "[]")).getAsJsonArray();
        int perPage = Integer.parseInt(params.getOrDefault("per_page", "100"));
        List<JsonObject> answer = new ArrayList<>();
        for (JsonObject event : events.values()) {
            boolean valid = true;
            for (JsonElement filter : filters) {
                JsonObject condition = filter.getAsJsonObject();
                String field = "user_id".equals(condition.get("code").getAsString()) ? "userId" : condition.get("code").getAsString();
                valid &= event.has(field) && event.get(field).getAsString().equals(condition.get("value").getAsString());
            }
            if (valid) {
                answer.add(event);
            }
        }
        answer.sort(Comparator.comparingInt((JsonObject event) -> event.get("id").getAsInt()).reversed());
        return answer.subList(0, Math.min(perPage, answer.size()));
    }

    private static JsonObject lwpRecord(int userId) {
        JsonObject record = new JsonObject();
        record.addProperty("userId", userId);
        record.addProperty("panicCallEnabled", false);
        record.addProperty("panicSmsEnabled", false);
        record.addProperty("panicEmailEnabled", false);
        return record;
    }

    /** The device checks its sensors a moment later; its record then carries the time of the check. */
    private void checkSensors(JsonObject record) {
        Thread.startVirtualThread(() -> {
            try {
                Thread.sleep(SENSOR_CHECK_MS);
            } catch (InterruptedException interrupted) {
                return;
            }
            synchronized (this) {
                record.addProperty("lastSensorCheck", now());
            }
        });
    }

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    // ------------------------------------------------------------------ typed commands

    /** {@code sos <user> [text]}: the user's device raises an emergency. */
    private String sos(String[] words) {
        StubData.User user = words.length > 1 ? server.data.userByName(words[1]) : null;
        if (user == null || !StubData.isOnline(user)) {
            return "usage: sos <online user> [text]";
        }
        JsonObject event = new JsonObject();
        event.addProperty("userId", user.id);
        event.addProperty("type", "sos");
        event.addProperty("time", now());
        event.addProperty("description", String.join(" ", List.of(words).subList(2, words.length)));
        int id;
        synchronized (this) {
            id = add(event);
        }
        markEmergency(user);
        return "emergency " + id + " of " + user.name + " in channel " + user.channelId;
    }

    /** {@code emergency-update <id> <text>}: the emergency's description changes. */
    private String update(String[] words) {
        JsonObject event;
        synchronized (this) {
            event = words.length > 2 && words[1].matches("\\d+") ? events.get(Integer.parseInt(words[1])) : null;
            if (event == null) {
                return "usage: emergency-update <emergency id> <text>";
            }
            event.addProperty("description", String.join(" ", List.of(words).subList(2, words.length)));
        }
        server.pushEvent("emergency_update", event.toString());
        return "emergency " + words[1] + " updated";
    }

    /** {@code battery <user> <percent>}: the user's device reports a low battery. */
    private String battery(String[] words) {
        StubData.User user = words.length > 2 ? server.data.userByName(words[1]) : null;
        if (user == null || !words[2].matches("\\d+")) {
            return "usage: battery <user> <percent>";
        }
        if (user.device != null) {
            user.device.put("battery", words[2] + " %");
        }
        server.pushEvent("device_battery_low", gson.toJson(Map.of("userId", user.id, "message", "Battery at " + words[2] + " %")));
        return "battery of " + user.name + " at " + words[2] + " %";
    }

    /** {@code emergencies}: the events, one a line. */
    private synchronized String list() {
        StringBuilder text = new StringBuilder();
        events.forEach((id, event) -> text.append(id).append(' ').append(event.get("userId")).append(' ')
                .append(event.get("type").getAsString()).append(stopped.contains(id) ? " stopped " : " active ")
                .append(event.has("description") ? event.get("description").getAsString() : "").append('\n'));
        return text.isEmpty() ? "no emergencies" : text.toString().trim();
    }
}
