// Stand-in for the dispatcher server (stubs/): not part of the console. The individual calls
// between consoles: it follows the "individual_call" notifications it relays, connects the
// two users of an accepted call and gives up a call to an absent user or one not answered in time.
package norvivex.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import de.vontis.vontis.NorvivexProto;

/**
 * A call is asked for with the step "request" or "request_direct" and connected when the called
 * user answers "accept"; "decline", "reject" or "hangup" from either side ends it. While connected,
 * both users share one floor of their own (a key below any channel id) and hear only each other.
 * A call to a user who is not logged in, or not answered within the setting
 * {@code individual_call_dial_ms}, is given up: the caller hears "decline" from the called user,
 * the called user "hangup" from the caller (as if the caller had hung up).
 */
final class IndividualCalls {
    private static final String TYPE = "individual_call";

    private final StubServer server;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stub-individual-calls");
        thread.setDaemon(true);
        return thread;
    });

    /** Asked for, not yet accepted: "caller id>called id" → the request (its own object). */
    private final Map<String, Object> requests = new ConcurrentHashMap<>();
    /** Connected: user id → the floor key of its call (both users have the same). */
    private final Map<Integer, Integer> floors = new ConcurrentHashMap<>();

    IndividualCalls(StubServer server) {
        this.server = server;
    }

    /** Follows a notification relayed from one user to the users it names. */
    void onRelayed(StubData.User from, NorvivexProto.Notification notification) {
        if (!TYPE.equals(notification.getType()) || notification.getUserIdCount() != 1) {
            return;
        }
        int to = notification.getUserId(0);
        String step = null;
        for (NorvivexProto.KeyValue keyValue : notification.getConfigList()) {
            if (TYPE.equals(keyValue.getKey())) {
                step = keyValue.getValue();
            }
        }
        switch (String.valueOf(step)) {
            case "request", "request_direct" -> {
                Object request = new Object();
                requests.put(from.id + ">" + to, request);
                StubData.User called = server.data.userById(to);
                long wait = called != null && StubData.isOnline(called) ? Long.parseLong(server.setting("individual_call_dial_ms")) : 0;
                timer.schedule(() -> giveUp(from, to, request), wait, TimeUnit.MILLISECONDS);
            }
            case "accept" -> {
                if (requests.remove(to + ">" + from.id) != null) {
                    int key = -1 - Math.min(from.id, to) * 100_000 - Math.max(from.id, to);
                    floors.put(from.id, key);
                    floors.put(to, key);
                }
            }
            case "decline", "reject", "hangup" -> {
                requests.remove(from.id + ">" + to);
                requests.remove(to + ">" + from.id);
                Integer key = floors.get(from.id);
                if (key != null && key.equals(floors.get(to))) {
                    floors.remove(from.id);
                    floors.remove(to);
                }
            }
            default -> {
            }
        }
    }

    /** A call still asked for ends: the caller is declined, the called user told of the hang-up. */
    private void giveUp(StubData.User caller, int to, Object request) {
        synchronized (server) {
            if (requests.get(caller.id + ">" + to) != request || caller.link == null) {
                return;
            }
            server.relayNotification(caller.link, step(to, "hangup"));
            server.sendNotification(server.data.userById(to), step(caller.id, "decline"));
        }
    }

    private static NorvivexProto.Notification step(int to, String step) {
        return NorvivexProto.Notification.newBuilder().addUserId(to).setType(TYPE)
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey(TYPE).setValue(step)).build();
    }

    /** The user logged out: its calls end. */
    void end(StubData.User user) {
        requests.keySet().removeIf(pair -> pair.startsWith(user.id + ">") || pair.endsWith(">" + user.id));
        Integer key = floors.remove(user.id);
        if (key != null) {
            floors.values().remove(key);
        }
    }

    /** The floor the user talks on: its call's while connected, else its channel's. */
    int floor(StubData.User user) {
        return floors.getOrDefault(user.id, user.channelId);
    }
}
