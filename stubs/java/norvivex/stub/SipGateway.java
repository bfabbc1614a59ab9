// Stand-in for the dispatcher server (stubs/): not part of the console. The SIP gateway it plays
// behind the SIP users of its data file: the far phones of the consoles' SIP calls.
package norvivex.stub;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import de.vontis.vontis.NorvivexProto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call leg is played by a free line: an agent user with {@code br=SIP} (the gateway user and
 * its further lines), which waits in the SIP root channel. The leg shows its state in the line's
 * configs ({@code sip_phone_alias} = far number, {@code sip_state} progress / established / end,
 * {@code sip_direction}, {@code sip_resource} = dialled number, {@code sip_status_received}).
 * <p>
 * Outgoing: a console's call channel under the SIP root with {@code sip_phones} is validated
 * ({@code sip_phones_validation}); {@code sip_start} to the line rings the far phone, which answers
 * after {@code sip_answer_ms}, answers 486 for a number of {@code sip_busy_numbers}, and never
 * for one of {@code sip_silent_numbers} (comma lists in the gateway user's config).
 * <p>
 * Incoming: the console command {@code sip <number> [caller]} calls the number from the caller's
 * number in a new call channel, where the line waits; {@code sip_answer} takes the call (the
 * consoles outside it then no longer see its channel: a ChannelRemove to them), {@code sip_reject}
 * or {@code sip_end} ends the leg. A call ends with its channel: the line is freed and goes back
 * to the SIP root.
 */
final class SipGateway implements Agent {
    private static final Logger logger = LoggerFactory.getLogger(SipGateway.class.getName());
    private static final String DEFAULT_CALLER = "0301234567";

    private final StubServer server;
    /** The line playing the leg of each call channel. */
    private final Map<Integer, StubData.User> legs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stub-sip-gateway");
        thread.setDaemon(true);
        return thread;
    });

    SipGateway(StubServer server) {
        this.server = server;
        server.registerCommand("sip", this::incomingCall);
    }

    /** {@code sip <number> [caller]}: a call from outside to the number. */
    private String incomingCall(String[] words) {
        if (words.length < 2) {
            return "usage: sip <number> [caller]";
        }
        String caller = words.length > 2 ? words[2] : DEFAULT_CALLER;
        synchronized (server) {
            StubData.Channel root = root();
            StubData.User line = freeLine();
            if (root == null || line == null) {
                return "no SIP root channel or no free line";
            }
            server.changeChannel(NorvivexProto.ChannelState.newBuilder()
                    .setTemporary(true)
                    .setParent(root.id)
                    .setName("sip call from " + caller)
                    .addConfig(keyValue("sip_phones", caller))
                    .build());
            StubData.Channel channel = server.data.channels.getLast();
            legs.put(channel.id, line);
            Map<String, String> leg = new HashMap<>();
            leg.put("sip_phone_alias", caller);
            leg.put("sip_resource", words[1]);
            leg.put("sip_direction", "incoming");
            leg.put("sip_state", "progress");
            leg.put("sip_status_received", null);
            server.putUserConfig(line, leg);
            server.moveUser(line, channel.id);
            return "calling " + words[1] + " from " + caller + " on line " + line.name + " in channel " + channel.id;
        }
    }

    @Override
    public void onChannelChanged(StubData.Channel channel, boolean created) {
        StubData.Channel root = root();
        String number = channel.config.get("sip_phones");
        if (!created || root == null || number == null || !Integer.valueOf(root.id).equals(channel.parent)
                || !channel.config.containsKey("dynamic_call_config") || isGateNumber(number)) {
            return;
        }
        StubData.User line = freeLine();
        if (line == null || !number.matches("[+0-9*#]+")) {
            logger.warn("SIP call to '{}' refused: {}", number, line == null ? "no free line" : "not a number");
            server.removeChannel(channel.id);
            return;
        }
        legs.put(channel.id, line);
        Map<String, String> leg = new HashMap<>();
        leg.put("sip_phone_alias", number);
        leg.put("sip_resource", channel.config.get("sip_calling_id"));
        leg.put("sip_direction", "outgoing");
        leg.put("sip_state", "end");
        leg.put("sip_status_received", null);
        server.putUserConfig(line, leg);
        server.changeChannel(NorvivexProto.ChannelState.newBuilder()
                .setChannelId(channel.id)
                .addConfig(keyValue("sip_phones_validation", number))
                .build());
    }

    /** A number an LXR gate (a user of the ims_user_message plugin) answers itself. */
    private boolean isGateNumber(String number) {
        return server.data.users.stream().anyMatch(user -> "ims_user_message".equals(user.config.get("msg_plugin"))
                && number.equals(user.config.get("sip_contact")));
    }

    @Override
    public void onNotification(StubData.User to, StubData.User from, NorvivexProto.Notification notification) {
        String action = null;
        for (NorvivexProto.KeyValue keyValue : notification.getConfigList()) {
            if ("sip_action".equals(keyValue.getKey())) {
                action = keyValue.getValue();
            }
        }
        Integer channelId = channelOf(to);
        if (action == null || channelId == null) {
            return;
        }
        logger.warn("SIP gateway: {} from {} to line {} (call channel {})", action, from.name, to.name, channelId);
        String number = to.config.get("sip_phone_alias");
        if (action.equals("sip_start")) {
            if (listed("sip_busy_numbers", number)) {
                server.putUserConfig(to, Map.of("sip_status_received", "486", "sip_state", "end"));
                return;
            }
            server.putUserConfig(to, Map.of("sip_state", "progress"));
            if (!listed("sip_silent_numbers", number)) {
                long delay = Long.parseLong(gateway().config.getOrDefault("sip_answer_ms", "2000"));
                timer.schedule(() -> answer(to, channelId), delay, TimeUnit.MILLISECONDS);
            }
        } else if (action.equals("sip_answer")) {
            answer(to, channelId);
            // An incoming call is taken: the consoles outside it no longer see its channel.
            if ("incoming".equals(to.config.get("sip_direction"))) {
                for (LinkSession link : server.links()) {
                    if (link.user != from && link.user.channelId != channelId) {
                        server.hideChannel(server.data.channel(channelId), link.user);
                    }
                }
            }
        } else if (action.equals("sip_end") || action.startsWith("sip_reject")) {
            // The leg ends; the console that ends the call removes its channel.
            Map<String, String> end = new HashMap<>();
            end.put("sip_state", "end");
            if (action.startsWith("sip_reject")) {
                end.put("sip_status_received", action.substring(action.indexOf(':') + 1));
            }
            server.putUserConfig(to, end);
        }
    }

    @Override
    public void onChannelRemoved(StubData.Channel channel) {
        StubData.User line = legs.remove(channel.id);
        if (line == null) {
            return;
        }
        Map<String, String> idle = new HashMap<>();
        idle.put("sip_state", "end");
        idle.put("sip_phone_alias", null);
        idle.put("sip_resource", null);
        idle.put("sip_direction", null);
        server.putUserConfig(line, idle);
        StubData.Channel root = root();
        if (root != null && line.channelId != root.id) {
            server.moveUser(line, root.id);
        }
    }

    /** The far phone takes the call, if its leg still rings. */
    private void answer(StubData.User line, int channelId) {
        synchronized (server) {
            if (Integer.valueOf(channelId).equals(channelOf(line)) && "progress".equals(line.config.get("sip_state"))) {
                server.putUserConfig(line, Map.of("sip_state", "established"));
            }
        }
    }

    private Integer channelOf(StubData.User line) {
        for (Map.Entry<Integer, StubData.User> leg : legs.entrySet()) {
            if (leg.getValue() == line) {
                return leg.getKey();
            }
        }
        return null;
    }

    private StubData.User freeLine() {
        for (StubData.User user : server.data.users) {
            if (user.agent && "SIP".equals(user.config.get("br")) && "SIP".equals(user.type) && !legs.containsValue(user)) {
                return user;
            }
        }
        return null;
    }

    /** The gateway user: the first SIP line, which holds the gateway's number lists. */
    private StubData.User gateway() {
        for (StubData.User user : server.data.users) {
            if (user.agent && "SIP".equals(user.config.get("br")) && "SIP".equals(user.type)) {
                return user;
            }
        }
        throw new IllegalStateException("no SIP gateway user in the data file");
    }

    private boolean listed(String listKey, String number) {
        List<String> numbers = Arrays.asList(gateway().config.getOrDefault(listKey, "").split(","));
        return number != null && numbers.contains(number);
    }

    private StubData.Channel root() {
        for (StubData.Channel channel : server.data.channels) {
            if ("SIP".equals(channel.config.get("br")) && Integer.valueOf(0).equals(channel.parent)) {
                return channel;
            }
        }
        return null;
    }

    private static NorvivexProto.KeyValue keyValue(String key, String value) {
        return NorvivexProto.KeyValue.newBuilder().setKey(key).setValue(value).build();
    }
}
