// Stand-in for the dispatcher server (stubs/): not part of the console. The individual calls
// between consoles: it follows the "individual_call" notifications it relays and connects the
// two users of an accepted call.
package norvivex.stub;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import de.vontis.vontis.NorvivexProto;

/**
 * A call is asked for with the step "request" or "request_direct" and connected when the called
 * user answers "accept"; "decline", "reject" or "hangup" from either side ends it. While connected,
 * both users share one floor of their own (a key below any channel id) and hear only each other.
 */
final class IndividualCalls {
    private static final String TYPE = "individual_call";

    /** Asked for, not yet accepted: "caller id>called id". */
    private final Set<String> requests = ConcurrentHashMap.newKeySet();
    /** Connected: user id → the floor key of its call (both users have the same). */
    private final Map<Integer, Integer> floors = new ConcurrentHashMap<>();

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
            case "request", "request_direct" -> requests.add(from.id + ">" + to);
            case "accept" -> {
                if (requests.remove(to + ">" + from.id)) {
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

    /** The user logged out: its calls end. */
    void end(StubData.User user) {
        requests.removeIf(pair -> pair.startsWith(user.id + ">") || pair.endsWith(">" + user.id));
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
