package norvivex.plugins.video_call;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.MainWindowController;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.channel_jumping.ChannelJumpingPlugin;
import norvivex.plugins.video_call.model.MultiTypeCall;
import norvivex.plugins.video_call.model.VideoCallState;
import norvivex.plugins.video_call.view.VideoCallButtonPane;
import norvivex.service.NorvivexService;

/**
 * Follows the current user's channel: while it is a video, push-to-video or full-duplex call
 * channel, that call is shown in the button pane (Initiated for the caller until another party is
 * in it, Ringing for a called dispatcher until it answers, then Active); leaving the channel ends
 * it (Idle). The pane's control boxes answer, reject and hang up through this controller.
 */
public class VideoCallController implements NorvivexService.UserObserver {

    private static final Logger logger = LoggerFactory.getLogger(VideoCallController.class.getName());

    private final VideoCallPlugin plugin;
    private final VideoCallButtonPane buttonPane;
    private MultiTypeCall call;

    public VideoCallController(VideoCallPlugin plugin, VideoCallButtonPane buttonPane) {
        this.plugin = plugin;
        this.buttonPane = buttonPane;
        buttonPane.setController(this);
    }

    void start() {
        Globals.SERVICE.getUserManager().registerUserObserver(this);
        update();
    }

    /**
     * The call ends on this side (the link is down).
     */
    synchronized void stop() {
        Globals.SERVICE.getUserManager().unregisterUserObserver(this);
        if (call != null) {
            changeState(call, VideoCallState.Idle);
            call = null;
        }
    }

    public synchronized MultiTypeCall getCall() {
        return call;
    }

    /**
     * Answers a ringing call: the own video goes into it.
     */
    public synchronized void accept(MultiTypeCall videoCall) {
        if (videoCall != call || videoCall.getState() != VideoCallState.Ringing) {
            return;
        }
        plugin.startVideoStream();
        changeState(videoCall, VideoCallState.Active);
    }

    /**
     * Rejects a ringing call: this dispatcher leaves its channel.
     */
    public void reject(MultiTypeCall videoCall) {
        if (videoCall.getState() == VideoCallState.Ringing) {
            leave(videoCall);
        }
    }

    /**
     * The caller ends the call for everyone (its channel is released); a called dispatcher leaves it.
     */
    public void hangUp(MultiTypeCall videoCall) {
        Channel channel = channel(videoCall);
        if (channel != null && videoCall.isOutgoing()) {
            plugin.endCallByChannel(channel);
            MainWindowController.getInstance().releaseChannel(channel);
        } else {
            leave(videoCall);
        }
    }

    private void leave(MultiTypeCall videoCall) {
        User me = Globals.SERVICE.getUserManager().getCurrentUser();
        Channel channel = channel(videoCall);
        if (me == null || channel == null) {
            return;
        }
        plugin.endCallByChannel(channel);
        int previous = ChannelJumpingPlugin.getPreviousChannelId(me);
        channelPlugin().joinChannel(previous >= 0 && previous != channel.getId() ? previous : channel.getParentId(), -1);
    }

    private static ChannelPlugin channelPlugin() {
        return Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
    }

    private static Channel channel(MultiTypeCall videoCall) {
        return channelPlugin().getChannel(videoCall.getChannelId());
    }

    @Override
    public void onUserUpdated(User user) {
        update();
    }

    @Override
    public void onUserAdded(User user) {
        update();
    }

    @Override
    public void onUserRemoved(User user) {
        update();
    }

    /**
     * Reads the call from the current channel and tells the pane what changed.
     */
    private synchronized void update() {
        User me = Globals.SERVICE.getUserManager().getCurrentUser();
        Channel channel = me != null ? me.getChannel() : null;
        String kind = channel != null && channel.isTemporary() ? kind(channel) : null;
        if (call != null && (kind == null || channel.getId() != call.getChannelId())) {
            plugin.stopVideoStream();
            changeState(call, VideoCallState.Idle);
            call = null;
        }
        if (kind == null) {
            return;
        }
        if (call == null) {
            boolean outgoing = creatorId(channel) == me.getId();
            call = new MultiTypeCall(channel.getId(), channel.getName(), kind, outgoing,
                    outgoing ? VideoCallState.Initiated : VideoCallState.Ringing);
            logger.info("{} call in channel {}: {}", kind, channel.getId(), call.getState());
            buttonPane.updateState(call);
        } else if (call.getState() == VideoCallState.Initiated && plugin.hasActiveCall()) {
            changeState(call, VideoCallState.Active);
        }
    }

    private void changeState(MultiTypeCall videoCall, VideoCallState state) {
        logger.info("{} call in channel {}: {}", videoCall.getKind(), videoCall.getChannelId(), state);
        videoCall.setState(state);
        buttonPane.updateState(videoCall);
    }

    private static String kind(Channel channel) {
        return channel.isVideo() ? "video" : channel.isPTV() ? "ptv" : channel.isPTVM() ? "ptvm" : channel.isFDX() ? "fdx" : null;
    }

    private static int creatorId(Channel channel) {
        String config = channel.getConfig("dynamic_call_config");
        try {
            JsonObject object = config != null ? JsonParser.parseString(config).getAsJsonObject() : null;
            return object != null && object.has("creatorId") ? object.get("creatorId").getAsInt() : -1;
        } catch (RuntimeException e) {
            logger.warn("bad call config in channel {}", channel.getId());
            return -1;
        }
    }
}
