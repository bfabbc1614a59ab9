// Stand-in for the dispatcher server (stubs/): not part of the console. The user journal: the
// calls of each user (individual calls it follows on the link, the SIP call records the consoles
// write), a call that ends unanswered or to an absent user pushed to the called user as usrjrn_create.
package norvivex.stub;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.vontis.vontis.NorvivexProto;

/**
 * Records with the fields of the console's UserJournal (id, serverId, type, fromUser, toUser,
 * createdAt, readAt, data). An individual call ("individual_call" notifications) asked for and
 * hung up by the caller before an answer gives INDIVIDUAL_CALL_MISSED, or INDIVIDUAL_CALL_OFFLINE
 * when the called user was not logged in; a record whose type ends in _MISSED or _OFFLINE is pushed
 * to its toUser. Console command: {@code user-journal <user>} (the user's records).
 */
final class UserJournals {
    private static final Set<String> PUSHED = Set.of("INDIVIDUAL_CALL_MISSED", "INDIVIDUAL_CALL_OFFLINE",
            "VIDEO_CALL_MISSED", "PTV_CALL_MISSED", "FDX_CALL_MISSED", "INCOMING_SIP_CALL_MISSED");

    /** The server's time stamps: microseconds and the offset, e.g. 2026-01-02T10:11:12.123456+00:00. */
    private static final DateTimeFormatter CREATED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx");

    private final StubServer server;
    private final List<JsonObject> records = new CopyOnWriteArrayList<>();
    /** Individual calls asked for and not answered: "caller>called" → whether the called user was absent. */
    private final Map<String, Boolean> asked = new ConcurrentHashMap<>();
    private int lastId;

    UserJournals(StubServer server) {
        this.server = server;
        server.registerCommand("user-journal", words -> {
            StubData.User user = words.length > 1 ? server.data.userByName(words[1]) : null;
            return user == null ? "usage: user-journal <user>" : of(user.id).toString();
        });
    }

    /** Follows the individual call steps of a notification relayed from a user. */
    void onRelayed(StubData.User from, NorvivexProto.Notification notification) {
        if (!"individual_call".equals(notification.getType()) || notification.getUserIdCount() != 1) {
            return;
        }
        int to = notification.getUserId(0);
        String step = notification.getConfigList().stream().filter(kv -> "individual_call".equals(kv.getKey()))
                .map(NorvivexProto.KeyValue::getValue).findFirst().orElse("");
        switch (step) {
            case "request", "request_direct" -> {
                StubData.User called = server.data.userById(to);
                asked.put(from.id + ">" + to, called != null && called.link == null && !called.agent);
            }
            case "hangup" -> {
                Boolean absent = asked.remove(from.id + ">" + to);
                if (absent != null) {
                    add(absent ? "INDIVIDUAL_CALL_OFFLINE" : "INDIVIDUAL_CALL_MISSED", from.id, to, "");
                }
            }
            case "accept", "decline", "reject" -> asked.remove(to + ">" + from.id);
            default -> {
            }
        }
    }

    /** A record a console wrote (type, fromUser, toUser, data). */
    void record(String body) {
        try {
            JsonObject record = JsonParser.parseString(body).getAsJsonObject();
            add(record.get("type").getAsString(), record.get("fromUser").getAsInt(), record.get("toUser").getAsInt(),
                    record.has("data") ? record.get("data").getAsString() : "");
        } catch (RuntimeException broken) {
            // not a user journal record
        }
    }

    synchronized void add(String type, int fromUser, int toUser, String data) {
        JsonObject record = new JsonObject();
        record.addProperty("id", ++lastId);
        record.addProperty("serverId", 1);
        record.addProperty("type", type);
        record.addProperty("fromUser", fromUser);
        record.addProperty("toUser", toUser);
        record.addProperty("createdAt", OffsetDateTime.now().format(CREATED_AT));
        record.addProperty("data", data);
        records.add(record);
        if (PUSHED.contains(type)) {
            server.pushEventTo(toUser, "usrjrn_create", record.toString());
        }
    }

    /** The records of calls from or to the user, newest first. */
    List<JsonObject> of(int userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject record : records) {
            if (record.get("fromUser").getAsInt() == userId || record.get("toUser").getAsInt() == userId) {
                list.add(record);
            }
        }
        Collections.reverse(list);
        return list;
    }
}
