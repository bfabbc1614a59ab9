// Stand-in for the dispatcher server (stubs/): not part of the console. The LXR gates to the analog
// radio network the stand-in plays behind its users with msg_plugin "ims_user_message".
package norvivex.stub;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import de.vontis.vontis.NorvivexProto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An LXR gate is reached by a SIP call to its "sip_contact": it validates the call channel a
 * console creates for it ("sip_phones" = the gate's number gets "sip_phones_validation"), takes the
 * call on "sip_start" (its "sip_state" becomes "established") and ends it on "sip_end". On the call
 * it executes the consoles' parity commands: a Sel Call (SEND_SEL_CALL) is sent as a tone sequence
 * and answered with SENT_SEL_CALL_ACK, or with SENT_SEL_CALL_NACK when no radio acknowledges the
 * number (the numbers of the setting "lxr_gate_nack_numbers" of the data file). The console command
 * {@code lxr-log} lists the commands the gates executed.
 */
final class LxrGate implements Agent {
    private static final Logger logger = LoggerFactory.getLogger(LxrGate.class.getName());
    /** How long a tone sequence takes on the air before the radio's acknowledgement is heard. */
    private static final long SEL_CALL_MS = 400;

    private final StubServer server;
    /** "gate: TAG data from user -> verdict" of each executed command, in order. */
    private final List<String> log = new CopyOnWriteArrayList<>();

    LxrGate(StubServer server) {
        this.server = server;
        server.registerCommand("lxr-log", words -> log.isEmpty() ? "no LXR commands" : String.join("\n", log));
    }

    private static boolean isGate(StubData.User user) {
        return user.agent && "ims_user_message".equals(user.config.get("msg_plugin"));
    }

    @Override
    public void onChannelChanged(StubData.Channel channel, boolean created) {
        String phones = channel.config.getOrDefault("sip_phones", "").replaceAll("\\s", "");
        if (phones.isEmpty() || channel.config.containsKey("sip_phones_validation")) {
            return;
        }
        for (StubData.User gate : server.data.users) {
            if (isGate(gate) && phones.equals(gate.config.getOrDefault("sip_contact", "").replaceAll("\\s", ""))) {
                server.changeChannel(NorvivexProto.ChannelState.newBuilder()
                        .setChannelId(channel.id)
                        .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("sip_phones_validation").setValue(phones))
                        .build());
                return;
            }
        }
    }

    @Override
    public void onNotification(StubData.User to, StubData.User from, NorvivexProto.Notification notification) {
        if (!isGate(to)) {
            return;
        }
        Map<String, String> config = new HashMap<>();
        notification.getConfigList().forEach(keyValue -> config.put(keyValue.getKey(), keyValue.getValue()));
        String action = config.getOrDefault("sip_action", "");
        if ("sip_start".equals(action)) {
            server.putUserConfig(to, Map.of("sip_state", "established"));
        } else if ("sip_end".equals(action)) {
            server.putUserConfig(to, Map.of("sip_state", "end"));
        } else if ("sip_message".equals(action) && config.containsKey("parity_command_tag")) {
            execute(to, from, config.get("parity_command_tag"), config.getOrDefault("parity_command_data", ""));
        }
    }

    private void execute(StubData.User gate, StubData.User from, String tag, String data) {
        if (!"SEND_SEL_CALL".equals(tag)) {
            log.add(gate.name + ": " + tag + " " + data + " from " + from.name);
            logger.warn("LXR gate {}: {} {} from {}", gate.name, tag, data, from.name);
            return;
        }
        String nack = server.setting("lxr_gate_nack_numbers");
        boolean acknowledged = nack == null || !Arrays.asList(nack.split("[,\\s]+")).contains(data);
        String verdict = acknowledged ? "SENT_SEL_CALL_ACK" : "SENT_SEL_CALL_NACK";
        log.add(gate.name + ": " + tag + " " + data + " from " + from.name + " -> " + verdict);
        logger.warn("LXR gate {}: Sel Call {} from {} -> {}", gate.name, data, from.name, verdict);
        Thread.startVirtualThread(() -> {
            try {
                Thread.sleep(SEL_CALL_MS);
            } catch (InterruptedException interrupted) {
                return;
            }
            NorvivexProto.Notification.Builder answer = NorvivexProto.Notification.newBuilder()
                    .addUserId(from.id)
                    .setType("sip_action");
            Map.of("sip_action", "sip_message", "message_type", "ims_user_message", "parity_command_tag", verdict,
                            "parity_command_data", data, "bridge_user_id", String.valueOf(gate.id))
                    .forEach((key, value) -> answer.addConfig(NorvivexProto.KeyValue.newBuilder().setKey(key).setValue(value)));
            server.sendNotification(gate, answer.build());
        });
    }
}
