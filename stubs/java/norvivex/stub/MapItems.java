// Stand-in for the dispatcher server (stubs/): not part of the console. A map layer's REST on the
// pattern of the zones REST: waypoints (/api/waypoints), detailed maps (/api/detailed_maps) and the
// fixed indoor beacons (/api/indoor/beacons).
package norvivex.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Items kept as the consoles sent them (JSON objects, given an "id"):
 * <ul>
 * <li>GET {path}: {many: [...]}; POST {path} {many: [...]} or {one: {...}}: created, 201 with them;</li>
 * <li>PUT {path}/{id} {one: {...}}: replaced; DELETE {path}/{id}, DELETE {path} {ids: [...]}, DELETE {path}/all.</li>
 * </ul>
 * Each change is pushed to the consoles: {one}_create / {one}_update with {one: item}, {one}_delete with {"id": id}.
 */
final class MapItems {
    final String path;
    private final String one;
    private final String many;
    private final StubServer server;
    final Map<Integer, JsonObject> items = new ConcurrentSkipListMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    MapItems(StubServer server, String path, String one, String many) {
        this.server = server;
        this.path = path;
        this.one = one;
        this.many = many;
    }

    synchronized PhoneBook.Answer answer(String method, String requestPath, String body) {
        String rest = requestPath.substring(path.length());
        JsonObject json = body == null || body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (rest.isEmpty() && "GET".equals(method)) {
            return new PhoneBook.Answer(200, Map.of(many, new ArrayList<>(items.values())));
        } else if (rest.isEmpty() && "POST".equals(method)) {
            List<JsonObject> created = new ArrayList<>();
            if (json.has(many)) {
                json.getAsJsonArray(many).forEach(item -> created.add(put(item.getAsJsonObject(), lastId.incrementAndGet(), "_create")));
                return new PhoneBook.Answer(201, Map.of(many, created));
            }
            return new PhoneBook.Answer(201, Map.of(one, put(json.getAsJsonObject(one), lastId.incrementAndGet(), "_create")));
        } else if (rest.isEmpty() && "DELETE".equals(method)) {
            json.getAsJsonArray("ids").forEach(id -> delete(id.getAsInt()));
            return new PhoneBook.Answer(200, Map.of("success", true));
        } else if ("/all".equals(rest) && "DELETE".equals(method)) {
            new ArrayList<>(items.keySet()).forEach(this::delete);
            return new PhoneBook.Answer(200, Map.of("success", true));
        }
        int id = Integer.parseInt(rest.substring(1));
        if (!items.containsKey(id)) {
            return new PhoneBook.Answer(404, Map.of("success", false, "message", "No " + one + " " + id));
        } else if ("PUT".equals(method)) {
            return new PhoneBook.Answer(200, Map.of(one, put(json.getAsJsonObject(one), id, "_update")));
        } else if ("DELETE".equals(method)) {
            delete(id);
            return new PhoneBook.Answer(200, Map.of("success", true));
        }
        return new PhoneBook.Answer(200, Map.of(one, items.get(id)));
    }

    private JsonObject put(JsonObject item, int id, String event) {
        item.addProperty("id", id);
        items.put(id, item);
        JsonObject data = new JsonObject();
        data.add(one, item);
        server.pushEvent(one + event, data.toString());
        return item;
    }

    private void delete(int id) {
        if (items.remove(id) != null) {
            server.pushEvent(one + "_delete", "{\"id\":" + id + "}");
        }
    }
}
