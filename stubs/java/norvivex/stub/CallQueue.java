// Stand-in for the dispatcher server (stubs/): not part of the console. The call-request queue:
// requests field users place into queued channels, held in memory, answered and closed by the
// consoles over REST, each change pushed to every console as a crq_* event.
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
import java.util.concurrent.locks.LockSupport;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.vontis.vontis.NorvivexProto;

/**
 * The requests under /api/calls/request_queue (JSON fields as the console's CallQueueEntry):
 * <ul>
 * <li>GET ?page=1&amp;per_page=N&amp;sort_dir=desc&amp;sort=id[&amp;filters=...]: {"call_requests":[...]},
 * newest first, with is_readed for the asking user;</li>
 * <li>POST: a new request (201), pushed as crq_new;</li>
 * <li>PUT {id}/accept: in_progress, accepted_by (from the body), accepted_date_time; 409 for a closed
 * request or one another user accepted; PUT {id}/close: closed; both answer {"call_requests":[request]}
 * and push crq_accept / crq_close;</li>
 * <li>GET unread: {"count":n}, the open requests of queued channels (config call_queue "1") the user has not
 * read; PUT {id}/read marks one read.</li>
 * </ul>
 * Console commands: {@code request <user> <channel> [1|2] [high]} (a field user's request: type 1
 * individual, 2 emergency, which is a call of its own: an emergency call channel under the channel with the
 * field user in it, taken by the dispatcher a console adds to it (crq_accept) and closed when it is released
 * (crq_close); default 1), {@code request-priority <id> <0|1>} (crq_update),
 * {@code request-delete <id>...} (crq_delete), {@code requests} (the list).
 */
final class CallQueue implements Agent {
    static final String PATH = "/api/calls/request_queue";
    private static final Gson gson = new Gson();
    /** How long an emergency call takes to set up. */
    private static final long CALL_SETUP_NS = 500_000_000;

    private final StubServer server;
    private final Map<Long, JsonObject> requests = new ConcurrentHashMap<>();
    /** The users who read each request. */
    private final Map<Long, Set<Integer>> readers = new ConcurrentHashMap<>();
    private long lastId = 100;

    CallQueue(StubServer server) {
        this.server = server;
        server.addAgent(this);
        server.registerCommand("request", this::place);
        server.registerCommand("request-priority", words -> {
            JsonObject request = words.length > 2 ? requests.get(Long.parseLong(words[1])) : null;
            if (request == null) {
                return "usage: request-priority <id> <0|1>";
            }
            request.addProperty("priority", Integer.parseInt(words[2]));
            server.pushEvent("crq_update", array(request));
            return "request " + words[1] + " priority " + words[2];
        });
        server.registerCommand("request-delete", words -> {
            List<Long> ids = new ArrayList<>();
            for (int i = 1; i < words.length; i++) {
                if (requests.remove(Long.parseLong(words[i])) != null) {
                    ids.add(Long.parseLong(words[i]));
                }
            }
            server.pushEvent("crq_delete", ids.toString().replace(" ", ""));
            return "deleted " + ids;
        });
        server.registerCommand("requests", words -> {
            StringBuilder list = new StringBuilder();
            sorted().forEach(request -> list.append(request).append('\n'));
            return list.toString().trim();
        });
    }

    /** The request of that id as the consoles get it, or null. */
    JsonObject request(long id) {
        return requests.get(id);
    }

    /** Whether the user read the request. */
    boolean isRead(long id, int userId) {
        return readers.getOrDefault(id, Set.of()).contains(userId);
    }

    /** The command "request <user> <channel> [1|2] [high]". */
    private String place(String[] words) {
        StubData.User user = words.length > 2 ? server.data.userByName(words[1]) : null;
        StubData.Channel channel = null;
        if (words.length > 2) {
            for (StubData.Channel candidate : server.data.channels) {
                if (candidate.name.equalsIgnoreCase(words[2]) || String.valueOf(candidate.id).equals(words[2])) {
                    channel = candidate;
                }
            }
        }
        if (user == null || channel == null) {
            return "usage: request <user> <channel> [1|2] [high]";
        }
        int type = words.length > 3 && words[3].matches("\\d") ? Integer.parseInt(words[3]) : 1;
        if (type == 2) {
            // The field user's emergency is a call of its own: an emergency call channel under the
            // queued channel, with the field user in it.
            synchronized (server) {
                server.changeChannel(NorvivexProto.ChannelState.newBuilder().setTemporary(true).setParent(channel.id)
                        .setName("emergency call " + user.name)
                        .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("emergency").setValue(String.valueOf(user.id))).build());
                channel = server.data.channels.getLast();
            }
            server.moveUser(user, channel.id);
            // The call is set up before its request is filed, so the consoles know its channel then.
            LockSupport.parkNanos(CALL_SETUP_NS);
        }
        JsonObject request = new JsonObject();
        request.addProperty("req_party", user.id);
        request.addProperty("target_channel", channel.id);
        request.addProperty("type", type);
        request.addProperty("priority", List.of(words).contains("high") ? 1 : 0);
        request.addProperty("channel_name", channel.name);
        if (channel.parent != null) {
            request.addProperty("parent_channel_id", channel.parent);
        }
        create(request);
        return "request " + request.get("id") + " from " + user.name + " in " + channel.name;
    }

    /** A console took the emergency call: the dispatcher it added to the call accepted its request. */
    @Override
    public synchronized void onChannelChanged(StubData.Channel channel, boolean created) {
        JsonObject request = emergencyRequest(channel);
        String call = channel.config.get("dynamic_call_config");
        if (request != null && call != null && "new".equals(request.get("status").getAsString())) {
            JsonArray ids = JsonParser.parseString(call).getAsJsonObject().getAsJsonArray("userIdsToAdd");
            request.addProperty("status", "in_progress");
            request.addProperty("accepted_by", ids.get(ids.size() - 1).getAsInt());
            request.addProperty("accepted_date_time", OffsetDateTime.now().withNano(0).toString());
            server.pushEvent("crq_accept", array(request));
        }
    }

    /** The emergency call was released: its request is closed. */
    @Override
    public synchronized void onChannelRemoved(StubData.Channel channel) {
        JsonObject request = emergencyRequest(channel);
        if (request != null) {
            request.addProperty("status", "closed");
            request.addProperty("closed_date_time", OffsetDateTime.now().withNano(0).toString());
            server.pushEvent("crq_close", array(request));
        }
    }

    /** The open emergency request whose call the channel is, or null. */
    private JsonObject emergencyRequest(StubData.Channel channel) {
        return requests.values().stream().filter(request -> request.get("type").getAsInt() == 2
                        && request.get("target_channel").getAsInt() == channel.id && !"closed".equals(request.get("status").getAsString()))
                .findFirst().orElse(null);
    }

    private synchronized JsonObject create(JsonObject request) {
        request.addProperty("id", ++lastId);
        request.addProperty("status", "new");
        request.addProperty("create_date_time", OffsetDateTime.now().withNano(0).toString());
        requests.put(lastId, request);
        server.pushEvent("crq_new", array(request));
        return request;
    }

    private List<JsonObject> sorted() {
        List<JsonObject> list = new ArrayList<>(requests.values());
        list.sort(Comparator.comparingLong((JsonObject request) -> request.get("id").getAsLong()).reversed());
        return list;
    }

    private static String array(JsonObject request) {
        JsonArray array = new JsonArray();
        array.add(request);
        return array.toString();
    }

    private JsonObject forUser(JsonObject request, int userId) {
        JsonObject copy = request.deepCopy();
        copy.addProperty("is_readed", readers.getOrDefault(request.get("id").getAsLong(), Set.of()).contains(userId));
        return copy;
    }

    /** Answers a request under {@link #PATH} of the user. */
    synchronized PhoneBook.Answer answer(String method, String path, String query, String body, int userId) {
        String rest = path.substring(PATH.length());
        if ("GET".equals(method) && rest.isEmpty()) {
            int perPage = 100;
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("per_page=")) {
                    perPage = Integer.parseInt(URLDecoder.decode(parameter.substring(9), StandardCharsets.UTF_8));
                }
            }
            List<JsonObject> list = new ArrayList<>();
            sorted().stream().limit(perPage).forEach(request -> list.add(forUser(request, userId)));
            return new PhoneBook.Answer(200, Map.of("call_requests", gson.fromJson(gson.toJson(list), List.class)));
        }
        if ("POST".equals(method) && rest.isEmpty()) {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            return new PhoneBook.Answer(201, Map.of("call_requests", List.of(gson.fromJson(create(request), Map.class))));
        }
        if ("GET".equals(method) && "/unread".equals(rest)) {
            long count = requests.values().stream()
                    .filter(request -> !"closed".equals(request.get("status").getAsString()))
                    .filter(request -> {
                        StubData.Channel channel = server.data.channel(request.get("target_channel").getAsInt());
                        return channel != null && "1".equals(channel.config.get("call_queue"));
                    })
                    .filter(request -> !readers.getOrDefault(request.get("id").getAsLong(), Set.of()).contains(userId))
                    .count();
            return new PhoneBook.Answer(200, Map.of("count", count));
        }
        String[] parts = rest.split("/");
        JsonObject request = parts.length == 3 && "PUT".equals(method) && parts[1].matches("\\d+")
                ? requests.get(Long.parseLong(parts[1])) : null;
        if (request == null) {
            return new PhoneBook.Answer(404, Map.of("success", false, "message", "No " + method + " " + path));
        }
        long id = request.get("id").getAsLong();
        switch (parts[2]) {
            case "read" -> {
                readers.computeIfAbsent(id, key -> ConcurrentHashMap.newKeySet()).add(userId);
                return new PhoneBook.Answer(200, Map.of("success", true));
            }
            case "accept" -> {
                JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
                int acceptedBy = sent.has("accepted_by") ? sent.get("accepted_by").getAsInt() : userId;
                String status = request.get("status").getAsString();
                if ("closed".equals(status) || "in_progress".equals(status) && request.get("accepted_by").getAsInt() != acceptedBy) {
                    return new PhoneBook.Answer(409, Map.of("success", false, "message", "Request " + id + " is " + status));
                }
                request.addProperty("status", "in_progress");
                request.addProperty("accepted_by", acceptedBy);
                request.addProperty("accepted_date_time", OffsetDateTime.now().withNano(0).toString());
                server.pushEvent("crq_accept", array(request));
            }
            case "close" -> {
                request.addProperty("status", "closed");
                request.addProperty("closed_date_time", OffsetDateTime.now().withNano(0).toString());
                server.pushEvent("crq_close", array(request));
            }
            default -> {
                return new PhoneBook.Answer(404, Map.of("success", false, "message", "No " + method + " " + path));
            }
        }
        return new PhoneBook.Answer(200, Map.of("call_requests", List.of(gson.fromJson(request, Map.class))));
    }
}
