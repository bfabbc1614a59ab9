// Stand-in for the dispatcher server (stubs/): not part of the console. The TETRA (Hytera) bridge
// the stand-in plays behind its user "tetra-bridge": the radios of the TETRA network and their calls.
package norvivex.stub;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import de.vontis.vontis.NorvivexProto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TETRA bridge. Its radios are the data file's users with a "tetra_ssi" (a call party
 * "1-s4711" is the individual radio with SSI 4711).
 * <ul>
 * <li>An outgoing call channel a console creates under the bridge's root (config "tetra_ssi", e.g.
 * "1-4711") is the call set up in the network: the dispatchers of its "dynamic_call_config" join
 * it; an individual call to an SSI no radio has fails, and the bridge releases the channel.</li>
 * <li>The console command {@code tetra <issi> [calling party]} places a call from the network to
 * the dispatcher ISSI: the bridge creates the incoming call channel ("tetra_incoming",
 * "tetra_resource", "tetra_calling_party", "tetra_call_priority"). An answer
 * ("tetra_permanent_members") connects it; a rejection ("tetra_action" = "reject") releases it.</li>
 * </ul>
 */
final class TetraBridge implements Agent {
    private static final Logger logger = LoggerFactory.getLogger(TetraBridge.class.getName());
    private static final String PROVIDER = "TETRA Hytera";
    private static final String INDIVIDUAL = "1-";
    private static final String SSI_MARK = "s";
    /** How long the network takes to release a call. */
    private static final long NETWORK_MS = 500;

    private final StubServer server;
    private final StubData.User bridge;

    TetraBridge(StubServer server) {
        this.server = server;
        StubData.User found = null;
        for (StubData.User user : server.data.users) {
            if (user.agent && PROVIDER.equals(user.config.get("br")) && !user.config.containsKey("tetra_ssi") && found == null) {
                found = user;
            }
        }
        bridge = found;
        server.registerCommand("tetra", this::incomingCall);
    }

    /** The bridge's root channel: the one it sits in. */
    private int root() {
        return bridge.channel != null ? bridge.channel : server.data.root().id;
    }

    @Override
    public void onChannelChanged(StubData.Channel channel, boolean created) {
        if (bridge == null || channel.parent == null || channel.parent != root()) {
            return;
        }
        if (created && !"1".equals(channel.config.get("tetra_incoming"))) {
            String called = channel.config.getOrDefault("tetra_ssi", "");
            if (called.startsWith(INDIVIDUAL) && radio(ssiOf(called)) == null) {
                logger.warn("TETRA call {} to {}: no such radio, released", channel.id, called);
                release(channel);
            } else {
                logger.warn("TETRA call {} to {} set up", channel.id, called);
                joinCallers(channel);
            }
        } else if ("1".equals(channel.config.get("tetra_incoming"))) {
            if ("reject".equals(channel.config.get("tetra_action"))) {
                logger.warn("Incoming TETRA call {} rejected, released", channel.id);
                release(channel);
            } else if (channel.config.containsKey("tetra_permanent_members")) {
                logger.warn("Incoming TETRA call {} answered: {}", channel.id, channel.config.get("tetra_permanent_members"));
            }
        }
    }

    /** The network releases the call a moment later: its channel is removed. */
    private void release(StubData.Channel channel) {
        Thread.startVirtualThread(() -> {
            try {
                Thread.sleep(NETWORK_MS);
                server.removeChannel(channel.id);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /** The set-up call joins the dispatchers its console names ("dynamic_call_config" userIdsToAdd). */
    private void joinCallers(StubData.Channel channel) {
        String call = channel.config.get("dynamic_call_config");
        JsonArray ids = call != null ? JsonParser.parseString(call).getAsJsonObject().getAsJsonArray("userIdsToAdd") : null;
        for (int i = 0; ids != null && i < ids.size(); i++) {
            StubData.User user = server.data.userById(ids.get(i).getAsInt());
            if (user != null && StubData.isOnline(user)) {
                server.moveUser(user, channel.id);
            }
        }
    }

    /** {@code tetra <issi> [calling party]}: a call from the network to the dispatcher ISSI. */
    private String incomingCall(String[] words) {
        if (words.length < 2) {
            return "usage: tetra <issi> [calling party, e.g. 4711 or 1-s4711]";
        }
        String party;
        if (words.length > 2) {
            party = words[2].contains("-") ? words[2] : INDIVIDUAL + SSI_MARK + words[2];
        } else {
            StubData.User first = firstRadio();
            party = first != null ? INDIVIDUAL + SSI_MARK + first.config.get("tetra_ssi") : INDIVIDUAL + SSI_MARK + "1";
        }
        NorvivexProto.ChannelState.Builder call = NorvivexProto.ChannelState.newBuilder()
                .setTemporary(true)
                .setParent(root())
                .setName("tetra call from " + ssiOf(party) + " #" + System.currentTimeMillis());
        Map<String, String> configs = Map.of("tetra_incoming", "1", "tetra_resource", words[1],
                "tetra_calling_party", party, "tetra_call_priority", "0", "call_channel", "1");
        configs.forEach((key, value) -> call.addConfig(NorvivexProto.KeyValue.newBuilder().setKey(key).setValue(value)));
        int id;
        synchronized (server) {
            server.changeChannel(call.build());
            id = server.data.channels.getLast().id;
        }
        return "incoming TETRA call from " + party + " to ISSI " + words[1] + " in channel " + id;
    }

    /** The SSI of a call party: "1-s4711" and "1-4711" give "4711". */
    private static String ssiOf(String party) {
        String ssi = party.substring(party.indexOf('-') + 1);
        return ssi.startsWith(SSI_MARK) ? ssi.substring(SSI_MARK.length()) : ssi;
    }

    private StubData.User radio(String ssi) {
        for (StubData.User user : server.data.users) {
            if (user != bridge && ssi.equals(user.config.get("tetra_ssi"))) {
                return user;
            }
        }
        return null;
    }

    private StubData.User firstRadio() {
        for (StubData.User user : server.data.users) {
            if (user != bridge && user.agent && user.config.containsKey("tetra_ssi")) {
                return user;
            }
        }
        return null;
    }
}
