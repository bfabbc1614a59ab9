// Stand-in for the dispatcher server (stubs/): not part of the console. The map zones: the zones REST
// (/api/zones) and the zone events the server raises for field users (pass_in, pass_out, ...).
package norvivex.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Zones are kept as the consoles sent them (JSON objects with an "id"), seeded from
 * {@code stub-map-data.json}. Console commands:
 * <ul>
 * <li>{@code share <user> on|off}: a field user starts or stops sharing its location (user config
 * {@code share_location} "1");</li>
 * <li>{@code zone-move <user> <lat> <lon>}: a field user moves (user config {@code gps} "lat,lon"); entering or leaving a zone's polygon raises
 * {@code pass_in} / {@code pass_out} with {@code {"id": user, "zone": zone}};</li>
 * <li>{@code zone-event <event> <user|-> <zone id>}: the server raises that zone event (allow_channel,
 * block_channel, zone_empty, zone_stay_time_elapsed, connect_in_zone, ...), for no user with "-";</li>
 * <li>{@code zones}: the zones as JSON.</li>
 * </ul>
 * Each change through the REST is pushed to the consoles: {@code zone_create} and {@code zone_update} with
 * {@code {"zone": zone}}, {@code zone_delete} with {@code {"id": id}}.
 */
final class MapZones {
    static final String PATH = "/api/zones";
    private static final String RESOURCE = "/stub-map-data.json";

    private final StubServer server;
    final Map<Integer, JsonObject> zones = new ConcurrentSkipListMap<>();
    private final AtomicInteger lastId = new AtomicInteger();
    /** The zones each user is in, by user id. */
    private final Map<Integer, Set<Integer>> inside = new ConcurrentHashMap<>();
    /** The other map layers' REST. */
    final MapItems waypoints;
    final MapItems detailedMaps;
    /** The fixed indoor beacons. */
    final MapItems beacons;

    MapZones(StubServer server) {
        this.server = server;
        waypoints = new MapItems(server, "/api/waypoints", "waypoint", "waypoints");
        detailedMaps = new MapItems(server, "/api/detailed_maps", "detailed_map", "detailed_maps");
        beacons = new MapItems(server, "/api/indoor/beacons", "beacon", "beacons");
        try (InputStream in = MapZones.class.getResourceAsStream(RESOURCE)) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            seed.getAsJsonArray("zones").forEach(zone -> put(zone.getAsJsonObject()));
        } catch (IOException | RuntimeException broken) {
            throw new IllegalStateException(RESOURCE + " could not be read", broken);
        }
        server.registerCommand("zones", words -> zones.values().toString());
        server.registerCommand("zone-event", words -> {
            JsonObject zone = words.length > 3 ? zones.get(Integer.parseInt(words[3])) : null;
            StubData.User user = "-".equals(words.length > 2 ? words[2] : "") ? null : server.data.userByName(words[2]);
            if (zone == null || (user == null && !"-".equals(words[2]))) {
                return "usage: zone-event <event> <user|-> <zone id> (known zone and user)";
            }
            raise(words[1], user != null ? user.id : -1, zone);
            return words[1] + " raised";
        });
        server.registerCommand("share", words -> {
            StubData.User user = words.length > 2 ? server.data.userByName(words[1]) : null;
            if (user == null) {
                return "usage: share <user> on|off";
            }
            server.putUserConfig(user, Collections.singletonMap("share_location", "on".equals(words[2]) ? "1" : null));
            return user.name + (user.config.containsKey("share_location") ? " shares its location" : " stopped sharing its location");
        });
        server.registerCommand("zone-move", words -> {
            StubData.User user = words.length > 3 ? server.data.userByName(words[1]) : null;
            if (user == null) {
                return "usage: zone-move <user> <lat> <lon>";
            }
            return move(user, Double.parseDouble(words[2]), Double.parseDouble(words[3]));
        });
    }

    /** The user is now at that point: pass_in / pass_out for each zone whose polygon it entered or left. */
    String move(StubData.User user, double lat, double lon) {
        server.putUserConfig(user, Map.of("gps", lat + "," + lon));
        Set<Integer> was = inside.computeIfAbsent(user.id, id -> ConcurrentHashMap.newKeySet());
        List<String> raised = new ArrayList<>();
        for (JsonObject zone : zones.values()) {
            int id = zone.get("id").getAsInt();
            boolean in = contains(zone.getAsJsonArray("polygon"), lat, lon);
            if (in != was.contains(id)) {
                String event = in ? "pass_in" : "pass_out";
                if (in) {
                    was.add(id);
                } else {
                    was.remove(id);
                }
                raise(event, user.id, zone);
                raised.add(event + " " + id);
            }
        }
        return user.name + " at " + lat + " " + lon + (raised.isEmpty() ? "" : ": " + String.join(", ", raised));
    }

    private void raise(String event, int userId, JsonObject zone) {
        JsonObject data = new JsonObject();
        data.addProperty("id", userId);
        data.add("zone", zone);
        server.pushEvent(event, data.toString());
    }

    /** Ray casting over the [lat, lon] points. */
    private static boolean contains(JsonArray polygon, double lat, double lon) {
        boolean in = false;
        if (polygon == null) {
            return false;
        }
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            double latI = polygon.get(i).getAsJsonArray().get(0).getAsDouble(), lonI = polygon.get(i).getAsJsonArray().get(1).getAsDouble();
            double latJ = polygon.get(j).getAsJsonArray().get(0).getAsDouble(), lonJ = polygon.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((lonI > lon) != (lonJ > lon) && lat < (latJ - latI) * (lon - lonI) / (lonJ - lonI) + latI) {
                in = !in;
            }
        }
        return in;
    }

    /** Tells the consoles: zone_create / zone_update with {"zone": zone}. */
    private void changed(String event, JsonObject zone) {
        JsonObject data = new JsonObject();
        data.add("zone", zone);
        server.pushEvent(event, data.toString());
    }

    /** Removes the zone and tells the consoles: zone_delete with {"id": id}. */
    private void deleted(int id) {
        if (zones.remove(id) != null) {
            server.pushEvent("zone_delete", "{\"id\":" + id + "}");
        }
    }

    /** Stores the zone, giving it the next id when it has none; returns it. */
    private JsonObject put(JsonObject zone) {
        if (!zone.has("id") || zone.get("id").isJsonNull()) {
            zone.addProperty("id", lastId.incrementAndGet());
        } else {
            lastId.accumulateAndGet(zone.get("id").getAsInt(), Math::max);
        }
        zones.put(zone.get("id").getAsInt(), zone);
        return zone;
    }

    /** Whether the path is one of the map REST's (zones, waypoints, detailed maps). */
    boolean handles(String path) {
        return path.startsWith(PATH) || path.startsWith(waypoints.path) || path.startsWith(detailedMaps.path) || path.startsWith(beacons.path);
    }

    /** A map REST request; {@link #handles} the path. */
    synchronized PhoneBook.Answer answer(String method, String path, String body) {
        if (path.startsWith(waypoints.path)) {
            return waypoints.answer(method, path, body);
        } else if (path.startsWith(detailedMaps.path)) {
            return detailedMaps.answer(method, path, body);
        } else if (path.startsWith(beacons.path)) {
            return beacons.answer(method, path, body);
        }
        String rest = path.substring(PATH.length());
        JsonObject json = body == null || body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (rest.isEmpty()) {
            switch (method) {
                case "GET":
                    return new PhoneBook.Answer(200, Map.of("zones", new ArrayList<>(zones.values())));
                case "POST": {
                    List<JsonObject> created = new ArrayList<>();
                    json.getAsJsonArray("zones").forEach(zone -> created.add(put(zone.getAsJsonObject())));
                    created.forEach(zone -> changed("zone_create", zone));
                    return new PhoneBook.Answer(201, Map.of("zones", created));
                }
                case "PUT": {
                    List<JsonObject> updated = new ArrayList<>();
                    for (JsonElement zone : json.getAsJsonArray("zones")) {
                        updated.add(put(zone.getAsJsonObject()));
                    }
                    updated.forEach(zone -> changed("zone_update", zone));
                    return new PhoneBook.Answer(200, Map.of("zones", updated));
                }
                case "DELETE":
                    json.getAsJsonArray("ids").forEach(id -> deleted(id.getAsInt()));
                    return new PhoneBook.Answer(200, Map.of("success", true));
                default:
                    break;
            }
        } else if ("/count".equals(rest) && "GET".equals(method)) {
            return new PhoneBook.Answer(200, Map.of("count", zones.size()));
        } else if ("/all".equals(rest) && "DELETE".equals(method)) {
            new ArrayList<>(zones.keySet()).forEach(this::deleted);
            return new PhoneBook.Answer(200, Map.of("success", true));
        } else {
            String[] parts = rest.substring(1).split("/");
            int id = Integer.parseInt(parts[0]);
            JsonObject zone = zones.get(id);
            if (zone == null) {
                return new PhoneBook.Answer(404, Map.of("success", false, "message", "No zone " + id));
            }
            if (parts.length == 2 && "permissions".equals(parts[1]) && "PUT".equals(method)) {
                zone.add("permitted_entities", json.get("permitted_entities"));
                changed("zone_update", zone);
                return new PhoneBook.Answer(200, Map.of("success", true, "message", "permissions of zone " + id + " set"));
            }
            switch (method) {
                case "GET":
                    return new PhoneBook.Answer(200, Map.of("zone", zone));
                case "PUT": {
                    JsonObject changed = json.getAsJsonObject("zone");
                    changed.addProperty("id", id);
                    changed("zone_update", put(changed));
                    return new PhoneBook.Answer(200, Map.of("zone", changed));
                }
                case "DELETE":
                    deleted(id);
                    return new PhoneBook.Answer(200, Map.of("success", true));
                default:
                    break;
            }
        }
        return new PhoneBook.Answer(404, Map.of("success", false, "message", "No " + method + " " + path));
    }
}
