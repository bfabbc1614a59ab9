/*
 * Tracks whether this console is in a video or full-duplex call, starts full-duplex calls through
 * the DGUC plugin, and tells the other members of a channel when the own video stream starts or
 * stops. Call state is never stored here: isInVideoCall, isInFDXCall and hasActiveCall each read
 * the current channel again from the ChannelPlugin, and only a temporary channel counts. The only
 * state of its own is streamChannel, which startVideoStream sets and which stopVideoStream,
 * endCallByChannel or disable clear. The button pane and its controller are created together on
 * first request and started from enable.
 */
package norvivex.plugins.video_call;

import de.vontis.vontis.NorvivexProto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.dguc.DGUCPlugin;
import norvivex.plugins.dguc.DynamicCall;
import norvivex.plugins.video_call.view.VideoCallButtonPane;
import norvivex.service.MessageType;
import norvivex.settings.SettingsPresenter;

/**
 * Video and full-duplex calls. A call is a temporary channel marked by its configs (video, ptv,
 * ptvm, fdx); the call state is read from the current channel. The own video stream is announced to
 * the other members of the channel with "video_stream" notifications.
 */
public class VideoCallPlugin extends Plugin {

    private static final Logger logger = LoggerFactory.getLogger(VideoCallPlugin.class.getName());
    /**
     * Package-private, so classes in this package can use the same type string.
     */
    static final String NOTIFICATION_TYPE = "video_stream";
    /**
     * Static and final, so it is loaded once with the locale Globals gives when the class loads. A
     * later locale change does not reload it.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(VideoCallPlugin.class.getName(), Globals.getLocale());

    private VideoCallButtonPane buttonPane;
    private VideoCallController controller;

    /**
     * The channel the own stream goes to, or null while not streaming.
     */
    private volatile Channel streamChannel;

    public VideoCallPlugin() {
        mWeight = 1000;
    }

    /**
     * A missing key gives the key itself.
     */
    public static String getResourceByName(String name) {
        // Catches every exception, not only a missing key. A null name makes getString throw
        // NullPointerException, so it comes back as null.
        try {
            return BUNDLE.getString(name);
        } catch (Exception exception) {
            return name;
        }
    }

    /**
     * Synchronized so the pane and the controller are built once and as a pair. The controller
     * gets this plugin and that same pane.
     */
    public synchronized VideoCallButtonPane getButtonPane() {
        if (buttonPane == null) {
            buttonPane = new VideoCallButtonPane();
            controller = new VideoCallController(this, buttonPane);
        }
        return buttonPane;
    }

    public VideoCallController getController() {
        // Called only for its side effect of creating the controller, so this never returns null.
        getButtonPane();
        return controller;
    }

    private static Channel currentCallChannel() {
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        Channel channel = channelPlugin != null ? channelPlugin.getCurrentChannel() : null;
        // Gives null when there is no ChannelPlugin, no current channel, or a current channel that
        // is not temporary.
        return channel != null && channel.isTemporary() ? channel : null;
    }

    public boolean isInVideoCall() {
        Channel channel = currentCallChannel();
        // Any one of the video, ptv or ptvm flags counts as a video call.
        return channel != null && (channel.isVideo() || channel.isPTV() || channel.isPTVM());
    }

    public boolean isInFDXCall() {
        Channel channel = currentCallChannel();
        return channel != null && channel.isFDX();
    }

    /**
     * A video or full-duplex call counts as active once another party is in it.
     */
    public boolean hasActiveCall() {
        Channel channel = currentCallChannel();
        // A user count of 1, only this console, gives false. A count of 2 or more gives true.
        return channel != null && (isInVideoCall() || isInFDXCall()) && channel.getUserCount() > 1;
    }

    /**
     * Starts a full-duplex call of the current user with the given users: a dynamic call
     * "fdx call #id" with the config "fdx" under the current channel, made by the DGUC plugin.
     */
    public void makeMultiFDXCall(ArrayList<Integer> userIds, long id) {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        DGUCPlugin dgucPlugin = Globals.SERVICE.getPluginManager().getPlugin(DGUCPlugin.class);
        // With no current user or no DGUC plugin, nothing is created and the caller gets no
        // signal.
        if (currentUser == null || dgucPlugin == null) {
            return;
        }
        DynamicCall call = new DynamicCall();
        // With id 42 the channel is named "fdx call #42".
        call.setChannelName("fdx call #" + id);
        // The new call's parent is the user's current channel, or 0 when the user is in no
        // channel.
        call.setParentChannelId(currentUser.getChannel() != null ? currentUser.getChannel().getId() : 0);
        call.setUserIdsToAdd(userIds);
        // The fdx=1 config is what marks the new temporary channel as a full-duplex call.
        dgucPlugin.createDynamicCallWithConfigs(call, false, Map.of("fdx", "1"));
    }

    /**
     * Ends the video part of the call in that channel: the own stream to it stops.
     */
    public void endCallByChannel(Channel channel) {
        // Reads the volatile field once, so the null check and the id comparison use the same
        // value.
        Channel streaming = streamChannel;
        // Compares ids, not references, so a different Channel object for the same channel still
        // matches.
        if (channel != null && streaming != null && streaming.getId() == channel.getId()) {
            stopVideoStream();
        }
    }

    /**
     * Starts streaming the own video into the current channel.
     */
    public void startVideoStream() {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        Channel channel = currentUser != null ? currentUser.getChannel() : null;
        // Does nothing while a stream is already running, even one to another channel. Stop it
        // first to switch channels.
        if (channel == null || streamChannel != null) {
            return;
        }
        // Stores the channel as it was at start time, so a later stop goes to this channel even
        // after the user has moved elsewhere.
        streamChannel = channel;
        sendStreamState(currentUser, channel, "start");
    }

    public void stopVideoStream() {
        // Reads the field and clears it before sending. A second stop then finds null and sends
        // nothing.
        Channel channel = streamChannel;
        streamChannel = null;
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        // Without a current user the field is still cleared, but no stop is sent.
        if (channel != null && currentUser != null) {
            sendStreamState(currentUser, channel, "stop");
        }
    }

    /**
     * Recipients are worked out again on every call from the users' channels at that moment, so a
     * start and its stop can reach different users.
     */
    private void sendStreamState(User currentUser, Channel channel, String action) {
        List<Integer> members = new ArrayList<>();
        for (User user : Globals.SERVICE.getUserManager().getUsers()) {
            // The own user is left out. A channel with no one else in it gives an empty recipient
            // list, and the notification is still sent.
            if (user.getId() != currentUser.getId() && user.getChannel() != null && user.getChannel().getId() == channel.getId()) {
                members.add(user.getId());
            }
        }
        // The configs carry the action and the channel id as a decimal string, for example
        // action=stop and channel_id=17.
        NorvivexProto.Notification.Builder notification = NorvivexProto.Notification.newBuilder()
                .setActor(currentUser.getId())
                .addAllUserId(members)
                .setType(NOTIFICATION_TYPE)
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("action").setValue(action))
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("channel_id").setValue(String.valueOf(channel.getId())));
        logger.info("video stream {} in channel {}", action, channel.getId());
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.Notification, notification);
    }

    @Override
    public void enable() {
        enabled = true;
        // Creates the pane and the controller first if nothing has asked for them yet.
        getController().start();
    }

    @Override
    public void disable() {
        // Called once the link is down, so there is no one left to tell.
        streamChannel = null;
        enabled = false;
        // The controller is null only if neither enable nor getButtonPane ran before this.
        if (controller != null) {
            controller.stop();
        }
    }

    @Override
    public Node getView() {
        return null;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public ProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public SettingsPresenter getSettingsView() {
        return null;
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }
}
