// Stand-in for the dispatcher server (stubs/): not part of the console. The event journal: entries
// (zone events, lone worker events, guard tours) held in memory with each user's read state, listed,
// counted, marked read and exported over REST, each new one pushed to every console as entry_create.
package norvivex.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The requests under /api/journal/v1/entries (JSON fields as the console's JournalEntry; "data" is
 * the entry's own JSON text; is_read for the asking user):
 * <ul>
 * <li>GET ?page=P&amp;per_page=N[&amp;filters=[{"code":"subtype","operation":"=","value":"pass_in"},...]]:
 * {"entries":[...]}, newest first;</li>
 * <li>GET {id}: the entry (404 if none); GET unread: {"count":n};</li>
 * <li>PUT {id}/read: marks one read; PUT read: marks all read;</li>
 * <li>GET export/count[?filters]: {"count":n}; GET export?page=P&amp;per_page=N[&amp;filters]: one page,
 * oldest first.</li>
 * </ul>
 * Filters with the codes subtype, type and user_id and the operation "=" narrow the list.
 * Console commands: {@code zone-entry <user> <subtype> <zone> [message...]} (a zone event of the user:
 * connect_in_zone, disconnect_in_zone, pass_in, pass_out, zone_stay_time_elapsed, zone_empty),
 * {@code battery-entry <user> <percent>} (a lone worker battery_warning), {@code journal-entry <type>
 * <subtype> <user> [data...]} (any entry, e.g. guard_tour), {@code journal-entries} (the list),
 * {@code journal-export-delay <ms>} (each export page answers after that delay).
 */
final class JournalEntries {
    static final String PATH = "/api/journal/v1/entries";
    private static final Gson gson = new Gson();

    private final StubServer server;
    private final Map<Integer, JsonObject> entries = new ConcurrentHashMap<>();
    private final Map<Integer, Set<Integer>> readers = new ConcurrentHashMap<>();
    private int lastId = 0;
    private volatile long exportPageDelayMs;

    JournalEntries(StubServer server) {
        this.server = server;
        server.registerCommand("zone-entry", words -> {
            StubData.User user = words.length > 3 ? server.data.userByName(words[1]) : null;
            if (user == null) {
                return "usage: zone-entry <user> <subtype> <zone> [message...]";
            }
            JsonObject properties = new JsonObject();
            String message = String.join(" ", Arrays.copyOfRange(words, 4, words.length));
            for (String property : List.of("checkConnectMessage", "checkDisconnectMessage", "messageIn", "messageOut",
                    "checkStayTimeMessage", "checkEmptyMessage")) {
                properties.addProperty(property, message);
            }
            JsonObject zone = new JsonObject();
            zone.addProperty("itemName", words[3]);
            zone.add("properties", properties);
            JsonObject data = new JsonObject();
            data.addProperty("id", user.id);
            data.add("zone", zone);
            return "entry " + add("zone", words[2], user.id, data.toString());
        });
        server.registerCommand("battery-entry", words -> {
            StubData.User user = words.length > 2 ? server.data.userByName(words[1]) : null;
            if (user == null) {
                return "usage: battery-entry <user> <percent>";
            }
            JsonObject data = new JsonObject();
            data.addProperty("battery", Integer.parseInt(words[2]));
            return "entry " + add("lwp", "battery_warning", user.id, data.toString());
        });
        server.registerCommand("journal-entry", words -> {
            StubData.User user = words.length > 3 ? server.data.userByName(words[3]) : null;
            if (user == null) {
                return "usage: journal-entry <type> <subtype> <user> [data...]";
            }
            return "entry " + add(words[1], words[2], user.id, String.join(" ", Arrays.copyOfRange(words, 4, words.length)));
        });
        server.registerCommand("journal-entries", words -> {
            StringBuilder list = new StringBuilder();
            entries.values().stream().sorted(Comparator.comparingInt(entry -> entry.get("id").getAsInt()))
                    .forEach(entry -> list.append(entry).append(" read by ").append(readers.get(entry.get("id").getAsInt())).append('\n'));
            return list.toString().trim();
        });
        server.registerCommand("journal-export-delay", words -> {
            exportPageDelayMs = Long.parseLong(words[1]);
            return "export pages after " + exportPageDelayMs + " ms";
        });
    }

    /** Adds an entry, pushes it as entry_create and gives its id. */
    synchronized int add(String type, String subtype, int userId, String data) {
        int id = ++lastId;
        String now = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        entry.addProperty("type", type);
        entry.addProperty("subtype", subtype);
        entry.addProperty("user_id", userId);
        entry.addProperty("data", data);
        entry.addProperty("create_date_time", now);
        entry.addProperty("update_date_time", now);
        entry.addProperty("server_id", 1);
        entry.add("comments", new JsonArray());
        entries.put(id, entry);
        readers.put(id, ConcurrentHashMap.newKeySet());
        JsonArray pushed = new JsonArray();
        pushed.add(as(entry, -1));
        server.pushEvent("entry_create", pushed.toString());
        return id;
    }

    /** Whether the user has read the entry. */
    boolean isRead(int id, int userId) {
        Set<Integer> read = readers.get(id);
        return read != null && read.contains(userId);
    }

    PhoneBook.Answer answer(String method, String path, String query, int userId) {
        String rest = path.length() > PATH.length() ? path.substring(PATH.length() + 1) : "";
        Map<String, String> params = params(query);
        if ("GET".equals(method) && rest.isEmpty()) {
            List<JsonObject> list = filtered(params, true);
            int perPage = Integer.parseInt(params.getOrDefault("per_page", "100"));
            int page = Integer.parseInt(params.getOrDefault("page", "1"));
            return new PhoneBook.Answer(200, Map.of("entries", page(list, page, perPage, userId)));
        } else if ("GET".equals(method) && "unread".equals(rest)) {
            return new PhoneBook.Answer(200, Map.of("count", entries.keySet().stream().filter(id -> !isRead(id, userId)).count()));
        } else if ("PUT".equals(method) && "read".equals(rest)) {
            entries.keySet().forEach(id -> readers.get(id).add(userId));
            return new PhoneBook.Answer(200, Map.of("success", true));
        } else if ("GET".equals(method) && "export/count".equals(rest)) {
            return new PhoneBook.Answer(200, Map.of("count", filtered(params, false).size()));
        } else if ("GET".equals(method) && "export".equals(rest)) {
            sleep(exportPageDelayMs);
            int perPage = Integer.parseInt(params.getOrDefault("per_page", "100"));
            int page = Integer.parseInt(params.getOrDefault("page", "1"));
            return new PhoneBook.Answer(200, Map.of("entries", page(filtered(params, false), page, perPage, userId)));
        }
        String[] parts = rest.split("/");
        JsonObject entry = parts[0].matches("\\d+") ? entries.get(Integer.parseInt(parts[0])) : null;
        if (entry == null) {
            return new PhoneBook.Answer(404, Map.of("success", false, "message", "No " + method + " " + path));
        } else if ("GET".equals(method) && parts.length == 1) {
            return new PhoneBook.Answer(200, gson.fromJson(as(entry, userId), new com.google.gson.reflect.TypeToken<Map<String, JsonElement>>() {}.getType()));
        } else if ("PUT".equals(method) && parts.length == 2 && "read".equals(parts[1])) {
            readers.get(entry.get("id").getAsInt()).add(userId);
            return new PhoneBook.Answer(200, Map.of("success", true));
        }
        return new PhoneBook.Answer(404, Map.of("success", false, "message", "No " + method + " " + path));
    }

    /** The entries the filters let through, newest or oldest first. */
    private List<JsonObject> filtered(Map<String, String> params, boolean newestFirst) {
        Predicate<JsonObject> filter = entry -> true;
        String filters = params.get("filters");
        if (filters != null) {
            for (JsonElement element : JsonParser.parseString(filters).getAsJsonArray()) {
                JsonObject condition = element.getAsJsonObject();
                String code = condition.get("code").getAsString();
                JsonElement value = condition.get("value");
                if (value != null && !value.isJsonNull() && List.of("subtype", "type", "user_id").contains(code)) {
                    filter = filter.and(entry -> value.getAsString().equals(entry.get(code).getAsString()));
                }
            }
        }
        Comparator<JsonObject> byId = Comparator.comparingInt(entry -> entry.get("id").getAsInt());
        return entries.values().stream().filter(filter).sorted(newestFirst ? byId.reversed() : byId).toList();
    }

    private List<JsonObject> page(List<JsonObject> list, int page, int perPage, int userId) {
        List<JsonObject> answer = new ArrayList<>();
        for (int i = (page - 1) * perPage; i < Math.min(list.size(), page * perPage); i++) {
            answer.add(as(list.get(i), userId));
        }
        return answer;
    }

    /** The entry with is_read for the user. */
    private JsonObject as(JsonObject entry, int userId) {
        JsonObject copy = entry.deepCopy();
        copy.addProperty("is_read", isRead(entry.get("id").getAsInt(), userId));
        return copy;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String parameter : query.split("&")) {
                int equals = parameter.indexOf('=');
                if (equals > 0) {
                    params.put(parameter.substring(0, equals),
                            URLDecoder.decode(parameter.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
