// Stand-in for the dispatcher server (stubs/): not part of the console. The server's journal:
// entries of zone, lone-worker and guard-tour events, held in memory, read per user and exported
// by the consoles over REST, each new one pushed to every console as an entry_create event.
package norvivex.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The requests under /api/journal (JSON fields as the console's JournalEntry; filters as its
 * RestrictionUtil writes them, codes "subtype" and "type"):
 * <ul>
 * <li>GET entries?page=P&amp;per_page=N[&amp;filters=...]: {"entries":[...]}, newest first, with is_read for
 * the asking user;</li>
 * <li>GET entries/{id}: the entry (404 if none); GET entries/unread: {"count":n} the user has not read;</li>
 * <li>PUT entries/{id}/read, PUT entries/read: one or all read by the user;</li>
 * <li>GET export/count?...[&amp;filters=...]: {"count":n}; GET export?page=P&amp;per_page=N[&amp;filters=...]:
 * {"entries":[...]}, oldest first.</li>
 * </ul>
 * Console commands: {@code journal <type> <subtype> <user> [zone] [message...]} (a new entry: type zone,
 * lwp or guard_tour; a zone entry carries the zone and its message for that subtype, e.g.
 * {@code journal zone pass_in dispatcher2 Gate North entrance}; {@code journal lwp battery_warning
 * dispatcher2}), {@code journal-entries} (the list).
 */
final class JournalEntries {
    static final String PATH = "/api/journal";
    /** The zone property that holds the message of each zone event. */
    private static final Map<String, String> ZONE_MESSAGES = Map.of(
            "connect_in_zone", "checkConnectMessage", "disconnect_in_zone", "checkDisconnectMessage",
            "pass_in", "messageIn", "pass_out", "messageOut",
            "zone_stay_time_elapsed", "checkStayTimeMessage", "zone_empty", "checkEmptyMessage");

    private final StubServer server;
    private final Map<Integer, JsonObject> entries = new ConcurrentHashMap<>();
    /** The users who read each entry. */
    private final Map<Integer, Set<Integer>> readers = new ConcurrentHashMap<>();
    private int lastId = 0;

    JournalEntries(StubServer server) {
        this.server = server;
        server.registerCommand("journal", this::create);
        server.registerCommand("journal-entries", words -> {
            StringBuilder list = new StringBuilder();
            sorted(entry -> true, false).forEach(entry -> list.append(entry).append('\n'));
            return list.toString().trim();
        });
    }

    private synchronized String create(String[] words) {
        StubData.User user = words.length > 3 ? user(words[3]) : null;
        if (user == null) {
            return "usage: journal <zone|lwp|guard_tour> <subtype> <user> [zone] [message...]";
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", user.id);
        if (words.length > 4) {
            JsonObject zone = new JsonObject();
            zone.addProperty("itemName", words[4]);
            JsonObject properties = new JsonObject();
            if (words.length > 5 && ZONE_MESSAGES.containsKey(words[2])) {
                properties.addProperty(ZONE_MESSAGES.get(words[2]), String.join(" ", List.of(words).subList(5, words.length)));
            }
            zone.add("properties", properties);
            data.add("zone", zone);
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("id", ++lastId);
        String now = OffsetDateTime.now().withNano(0).toString();
        entry.addProperty("create_date_time", now);
        entry.addProperty("update_date_time", now);
        entry.addProperty("server_id", 1);
        entry.addProperty("type", words[1]);
        entry.addProperty("subtype", words[2]);
        entry.addProperty("user_id", user.id);
        entry.addProperty("data", data.toString());
        entry.add("comments", new JsonArray());
        entries.put(lastId, entry);
        JsonArray pushed = new JsonArray();
        pushed.add(forUser(entry, 0));
        server.pushEvent("entry_create", pushed.toString());
        return "journal entry " + lastId;
    }

    private StubData.User user(String nameOrId) {
        StubData.User user = server.data.userByName(nameOrId);
        return user != null || !nameOrId.matches("\\d+") ? user : server.data.userById(Integer.parseInt(nameOrId));
    }

    private JsonObject forUser(JsonObject entry, int userId) {
        JsonObject copy = entry.deepCopy();
        copy.addProperty("is_read", readers.getOrDefault(entry.get("id").getAsInt(), Set.of()).contains(userId));
        return copy;
    }

    private List<JsonObject> sorted(Predicate<JsonObject> filter, boolean oldestFirst) {
        Comparator<JsonObject> byId = Comparator.comparingInt(entry -> entry.get("id").getAsInt());
        return entries.values().stream().filter(filter).sorted(oldestFirst ? byId : byId.reversed()).toList();
    }

    /** The entries the query's filters select: every filter's code names an entry field its value must equal. */
    private static Predicate<JsonObject> filter(Map<String, String> parameters) {
        String filters = parameters.get("filters");
        Predicate<JsonObject> all = entry -> true;
        if (filters != null) {
            for (JsonElement each : JsonParser.parseString(filters).getAsJsonArray()) {
                JsonObject condition = each.getAsJsonObject();
                String field = condition.get("code").getAsString();
                String value = condition.has("value") && !condition.get("value").isJsonNull() ? condition.get("value").getAsString() : null;
                all = all.and(entry -> entry.has(field) && entry.get(field).getAsString().equals(value));
            }
        }
        return all;
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> parameters = new ConcurrentHashMap<>();
        for (String parameter : query.split("&")) {
            int equals = parameter.indexOf('=');
            if (equals > 0) {
                parameters.put(parameter.substring(0, equals), URLDecoder.decode(parameter.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private JsonArray page(List<JsonObject> list, Map<String, String> parameters, int userId) {
        int perPage = Integer.parseInt(parameters.getOrDefault("per_page", "100"));
        int page = Integer.parseInt(parameters.getOrDefault("page", "1"));
        JsonArray answer = new JsonArray();
        list.stream().skip((long) (page - 1) * perPage).limit(perPage).forEach(entry -> answer.add(forUser(entry, userId)));
        return answer;
    }

    /** Answers a request under {@link #PATH} of the user. */
    synchronized PhoneBook.Answer answer(String method, String path, String query, int userId) {
        String rest = path.substring(PATH.length());
        Map<String, String> parameters = parameters(query);
        if ("GET".equals(method) && "/entries".equals(rest)) {
            return new PhoneBook.Answer(200, Map.of("entries", page(sorted(filter(parameters), false), parameters, userId)));
        }
        if ("GET".equals(method) && "/entries/unread".equals(rest)) {
            long count = entries.keySet().stream().filter(id -> !readers.getOrDefault(id, Set.of()).contains(userId)).count();
            return new PhoneBook.Answer(200, Map.of("count", count));
        }
        if ("PUT".equals(method) && "/entries/read".equals(rest)) {
            entries.keySet().forEach(id -> readers.computeIfAbsent(id, key -> ConcurrentHashMap.newKeySet()).add(userId));
            return new PhoneBook.Answer(200, Map.of("success", true));
        }
        if ("GET".equals(method) && "/export/count".equals(rest)) {
            return new PhoneBook.Answer(200, Map.of("count", sorted(filter(parameters), true).size()));
        }
        if ("GET".equals(method) && "/export".equals(rest)) {
            return new PhoneBook.Answer(200, Map.of("entries", page(sorted(filter(parameters), true), parameters, userId)));
        }
        String[] parts = rest.split("/");
        JsonObject entry = parts.length > 2 && parts[2].matches("\\d+") ? entries.get(Integer.parseInt(parts[2])) : null;
        if (entry == null) {
            return new PhoneBook.Answer(404, Map.of("success", false, "message", "No entry"));
        }
        if ("PUT".equals(method) && parts.length == 4 && "read".equals(parts[3])) {
            readers.computeIfAbsent(entry.get("id").getAsInt(), key -> ConcurrentHashMap.newKeySet()).add(userId);
            return new PhoneBook.Answer(200, Map.of("success", true));
        }
        if ("GET".equals(method) && parts.length == 3) {
            return new PhoneBook.Answer(200, new com.google.gson.Gson().fromJson(forUser(entry, userId), Map.class));
        }
        return new PhoneBook.Answer(404, Map.of("success", false, "message", "No " + method + " " + path));
    }
}
