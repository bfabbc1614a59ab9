/*
 * Tracks dynamic group calls in two maps. createDynamicCall sends a temporary ChannelState
 * carrying the call as JSON and parks the call in pending by call id. When a channel is announced,
 * onChannelAdded parses it and records it in open by channel id; if it was pending here, the
 * creator and listed users are moved in and PTT may start. Updates re-parse and removals drop
 * entries. init must run before start, which registers the listener and scans existing channels.
 * reset clears everything, while removeAllChannels clears only open.
 */
package norvivex.plugins.dguc;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.vontis.vontis.NorvivexProto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.channel.ChannelServiceListener;
import norvivex.service.MessageType;

/**
 * Dynamic group calls: each is a temporary channel whose "dynamic_call_config" holds the call. A
 * created call's channel is announced by the server; then its creator and the listed users are
 * moved in (and, if asked, the creator's PTT starts). Ending a call moves its users out and removes
 * the channel.
 */
public class DynamicCallService implements ChannelServiceListener {

    private static final Logger logger = LoggerFactory.getLogger(DynamicCallService.class.getName());
    private static final Gson gson = new Gson();
    /**
     * The same key is written on create and read back in track.
     */
    static final String KEY_DYNAMIC_CALL_CONFIG = "dynamic_call_config";

    /** Calls sent but not yet announced, by call id. */
    private final Map<String, DynamicCall> pending = new ConcurrentHashMap<>();
    /** Calls whose channel exists, by channel id. */
    private final Map<Integer, DynamicCall> open = new ConcurrentHashMap<>();
    /**
     * Call ids whose PTT should start on arrival; an id leaves through onChannelAdded or
     * removeCallIdToStartPtt.
     */
    private final Set<String> callIdsToStartPtt = ConcurrentHashMap.newKeySet();
    private ChannelPlugin channelPlugin;

    public void init() {
        channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
    }

    public void start() {
        channelPlugin.addListener(this);
        // Existing channels are scanned so calls made before start, or by other clients, are in
        // open.
        channelPlugin.getChannels().forEach(this::track);
    }

    public void stop() {
        channelPlugin.removeListener(this);
    }

    public void reset() {
        pending.clear();
        open.clear();
        callIdsToStartPtt.clear();
    }

    public void createDynamicCall(DynamicCall dc, boolean startPtt, Map<String, String> configs) {
        createDynamicCall(dc, startPtt, null, configs);
    }

    /**
     * Sends the call's temporary channel under its parent channel; a call without id, creator or
     * name gets them here.
     */
    public void createDynamicCall(DynamicCall dc, boolean startPtt, String templateName, Map<String, String> configs) {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        // Without a user nothing is sent and nothing becomes pending.
        if (currentUser == null) {
            return;
        }
        if (dc.getCallId() == null) {
            // The id is the current time in milliseconds as a decimal string; a missing name
            // becomes the localized text, " #" and that id.
            dc.setCallId(String.valueOf(System.currentTimeMillis()));
        }
        if (dc.getCreatorId() == 0) {
            dc.setCreatorId(currentUser.getId());
        }
        if (dc.getChannelName() == null) {
            dc.setChannelName(DGUCPlugin.getResourceByName("dynamic_call") + " #" + dc.getCallId());
        }
        // Serialized after the defaults are set, so the announced JSON carries the same call id
        // that pending is keyed by.
        NorvivexProto.ChannelState.Builder channelState = NorvivexProto.ChannelState.newBuilder()
                .setTemporary(true)
                .setParent(dc.getParentChannelId())
                .setName(dc.getChannelName())
                .addConfig(keyValue(KEY_DYNAMIC_CALL_CONFIG, gson.toJson(dc)))
                .addConfig(keyValue("creator_name", currentUser.getName()));
        if (templateName != null) {
            channelState.addConfig(keyValue("name_template", templateName));
        }
        if (configs != null) {
            // Extra configs come after the standard entries; a repeated key is added again as
            // another entry.
            configs.forEach((key, value) -> channelState.addConfig(keyValue(key, value)));
        }
        // Put in pending before sending, so an announcement that follows at once still finds it.
        pending.put(dc.getCallId(), dc);
        if (startPtt) {
            callIdsToStartPtt.add(dc.getCallId());
        }
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.ChannelState, channelState);
    }

    private static NorvivexProto.KeyValue.Builder keyValue(String key, String value) {
        return NorvivexProto.KeyValue.newBuilder().setKey(key).setValue(value);
    }

    public DynamicCall getDynamicCall(Channel channel) {
        return channel != null ? open.get(channel.getId()) : null;
    }

    public DynamicCall getDynamicCall(String dynamicCallId) {
        // First match in open; track never stores a call with a null id, so equals is not called
        // on null.
        return open.values().stream().filter(dc -> dc.getCallId().equals(dynamicCallId)).findFirst().orElse(null);
    }

    public DynamicCall getDynamicCallByChannelName(String channelName) {
        // A null name matches nothing.
        return open.values().stream().filter(dc -> channelName != null && channelName.equals(dc.getChannelName())).findFirst().orElse(null);
    }

    /** Moves the call's users to the return channel (its parent when null) and removes its channel. */
    public void removeDynamicCall(String dynamicId, Integer returnChannel) {
        // Only calls in open count; a pending call or an unknown id does nothing.
        DynamicCall dc = getDynamicCall(dynamicId);
        Channel channel = dc != null ? getChannel(dc) : null;
        if (channel == null) {
            return;
        }
        // Example: call channel 40 under parent 12 with a null return channel sends its users to
        // 12.
        int destination = returnChannel != null ? returnChannel : channel.getParentId();
        // Iterates over a copy of the user list while the move messages are sent.
        for (User user : new ArrayList<>(Globals.SERVICE.getUserManager().getUsers())) {
            if (user.getChannel() != null && user.getChannel().getId() == channel.getId()) {
                Globals.SERVICE.getConnectionManager().sendMessage(MessageType.UserState, NorvivexProto.UserState.newBuilder()
                        .setUserId(user.getId()).setSession(user.getSession()).setChannelId(destination));
            }
        }
        // Sent after the moves; the entry leaves open only when the server's removal reaches
        // onChannelRemoved.
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.ChannelRemove,
                NorvivexProto.ChannelRemove.newBuilder().setChannelId(channel.getId()));
    }

    public boolean isOpenDynamicCallChannel(int channelId) {
        return open.containsKey(channelId);
    }

    /** An open call's channel other than exceptId, or -1. */
    public int nextOpenDynamicCallChannelId(int exceptId) {
        // Any other open call channel; iteration order of the map keys is not defined, so which
        // one is unspecified.
        return open.keySet().stream().filter(id -> id != exceptId).findFirst().orElse(-1);
    }

    public Channel getChannel(DynamicCall dc) {
        // Matched by call id, then resolved through the channel plugin by channel id.
        for (Map.Entry<Integer, DynamicCall> entry : open.entrySet()) {
            if (entry.getValue().getCallId().equals(dc.getCallId())) {
                return channelPlugin.getChannel(entry.getKey());
            }
        }
        return null;
    }

    /** Milliseconds until the call's timeout (seconds from its channel's creation); -1 without one. */
    public long getTimeToEnd(DynamicCall dc) {
        Channel channel = getChannel(dc);
        if (dc.getTimeout() <= 0 || channel == null) {
            return -1;
        }
        // Example: a channel created at time T with a 30-second timeout gives T + 30000 minus now,
        // clamped to 0 once passed.
        return Math.max(0, channel.getCreateTime() + dc.getTimeout() * 1000L - System.currentTimeMillis());
    }

    public void removeCallIdToStartPtt(String dynamicCallId) {
        callIdsToStartPtt.remove(dynamicCallId);
    }

    private DynamicCall track(Channel channel) {
        String config = channel.getConfig(KEY_DYNAMIC_CALL_CONFIG);
        // A non-temporary channel or one without the config is not a call.
        if (!channel.isTemporary() || config == null) {
            return null;
        }
        try {
            DynamicCall dc = gson.fromJson(config, DynamicCall.class);
            if (dc == null || dc.getCallId() == null) {
                return null;
            }
            // Re-tracking on update replaces the entry with the newly parsed call.
            open.put(channel.getId(), dc);
            return dc;
        } catch (JsonSyntaxException e) {
            // Bad JSON is logged and the channel is left as it was in open.
            logger.warn("bad call config in channel {}: {}", channel.getId(), e.getMessage());
            return null;
        }
    }

    @Override
    public void onChannelAdded(Channel channel) {
        DynamicCall dc = track(channel);
        // Only calls pending here go on; removing from pending makes this run once, and calls made
        // elsewhere are tracked without moving anyone.
        if (dc == null || pending.remove(dc.getCallId()) == null) {
            return;
        }
        // The call is this console's: its creator and users go in.
        channelPlugin.joinChannel(channel.getId(), -1);
        if (dc.getUserIdsToAdd() != null) {
            dc.getUserIdsToAdd().forEach(userId -> channelPlugin.joinChannel(channel.getId(), userId));
        }
        // Starts PTT only when it was asked for, and consumes the request.
        if (callIdsToStartPtt.remove(dc.getCallId())) {
            Globals.SERVICE.getPttManager().requestOrTogglePtt(true, false);
        }
    }

    @Override
    public void onChannelUpdated(Channel channel) {
        track(channel);
    }

    @Override
    public void onChannelRemoved(Channel channel) {
        open.remove(channel.getId());
    }

    @Override
    public void removeAllChannels() {
        open.clear();
    }
}
