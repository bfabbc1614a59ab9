/*
 * Runs the client's emergency (SOS) feature: a channel counts as an emergency channel when its
 * "emergency" config key is set, and that key holds the emergent user's id. Static helpers read
 * that config and per-user flags to decide who is emergent, who may see or release an emergency,
 * and which channels are forbidden. toggleEmergency uses currentToggleAction to either start an
 * SOS through makeEmergency or release one through releaseOngoingEmergency. A release moves every
 * user out of the emergency channel by sending UserState messages. A user-change listener,
 * registered on connect, compares the emergency state against the currentlyEmergent flag to
 * trigger start and stop handling. That handling drives the PTT requests, the button and countdown
 * listeners, and the video stream.
 */
package norvivex.plugins.emergency;

import de.vontis.vontis.NorvivexProto;

import io.netty.util.internal.ConcurrentSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.Image;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.MainWindowController;
import norvivex.dc.common.ApplicationTypeUtil;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.ptt.PttComponent;
import norvivex.kotlin.utils.custom.controls.buttons.TSPluginToggleButton;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.bridge.BridgePlugin;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.channel_jumping.ChannelJumpingPlugin;
import norvivex.plugins.chat2.message.MessageHelper;
import norvivex.plugins.chat2.message.PriorityLevel;
import norvivex.plugins.emergency.video.VideoEmergencyController;
import norvivex.plugins.emergency_acknowledge.EmergencyAcknowledgePlugin;
import norvivex.plugins.emergencydropper.EmergencyDropperPlugin;
import norvivex.plugins.idividualcall.IndividualCallManager;
import norvivex.plugins.idividualcall.IndividualCallPlugin;
import norvivex.plugins.lwp.LwpPlugin;
import norvivex.plugins.lwp.event.EmergencyEventType;
import norvivex.plugins.video_call.VideoCallPlugin;
import norvivex.plugins_common.local_map.position.GpsPosition;
import norvivex.service.EmergencySettings;
import norvivex.service.MessageType;
import norvivex.service.NorvivexProtocolHost;
import norvivex.service.NorvivexService;
import norvivex.settings.SettingsPresenter;

public class EmergencyPlugin extends Plugin {

    public static final String NOT_ACTUAL_EMERGENCY_ACTION = "NOT_ACTUAL_EMERGENCY_ACTION";
    private static final Logger logger = LoggerFactory.getLogger(EmergencyPlugin.class.getName());
    /**
     * Built from the package name shown above, so it resolves to
     * "norvivex.plugins.emergency.EmergencyPlugin".
     */
    private static final String RESOURCE_BASE_NAME = EmergencyPlugin.class.getPackage().getName().concat(".EmergencyPlugin");
    /**
     * Loaded once at class initialisation with the global locale; ResourceBundle.getBundle throws
     * MissingResourceException if no bundle exists, which would fail loading this class.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(RESOURCE_BASE_NAME, Globals.getLocale());
    /**
     * Copied into mWeight in the constructor and passed to the toolbar button.
     */
    private static final int WEIGHT = 100;
    /**
     * Static and concurrent, so the set of forbidden channel ids is shared by every instance and
     * outlives enable/disable; only clearForbiddenEmergencyChannels empties it.
     */
    private static final Set<Integer> FORBIDDEN_EMERGENCY_CHANNELS = new ConcurrentSet<>();

    /**
     * Routes channel events to onEmergencyChannel and onEmergencyChannelUpdated; it is added to
     * ChannelPlugin in enable and removed in disable.
     */
    private final EmergencyChannelListener emergencyChannelListener = new EmergencyChannelListener(this::onEmergencyChannel, this::onEmergencyChannelUpdated);
    /**
     * Edge detector for onCurrentUserChanged: true after onEmergencyStart, reset by
     * onEmergencyStop and onBeforeDisconnected.
     */
    private boolean currentlyEmergent = false;
    private EmergencyEventType currentEmergencyType;
    /**
     * Set asynchronously by the callback from createEmergencyStartEvent, so it stays null until
     * that callback fires; the stop event is skipped while it is null.
     */
    private Integer currentEmergencyId;
    private final EmergencyStopEventSender stopEventSender = new EmergencyStopEventSender(this);


    /**
     * A missing user manager or current user yields false rather than an exception.
     */
    public static boolean isCurrentUserEmergency() {
        NorvivexService.UserManager userManager = Globals.SERVICE.getUserManager();
        User currentUser = userManager != null ? userManager.getCurrentUser() : null;
        return isUserEmergency(currentUser);
    }

    /**
     * Example: channel config emergency="42" and user id 42 gives true; a channel without the key
     * yields "-1" and so never matches a positive id.
     */
    public static boolean isUserEmergency(User user) {
        Channel channel = user != null ? user.getChannel() : null;
        return user != null && channel != null && channel.getConfigOrDefault("emergency", "-1").equals(String.valueOf(user.getId()));
    }

    public static boolean isCurrentChannelEmergency() {
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        // A null current channel falls through to isChannelEmergency, which returns false.
        Channel currentChannel = channelPlugin.getCurrentChannel();
        return isChannelEmergency(currentChannel);
    }

    /**
     * Only the presence of the key matters, not its value.
     */
    public static boolean isChannelEmergency(Channel channel) {
        return channel != null && channel.getConfig("emergency") != null;
    }

    public static boolean isChannelEmergencyForbidden(Channel channel, User currentUser) {
        // A null user is never forbidden; a null channel always is. Otherwise it is forbidden when
        // the channel is in emergency, the user is not the emergent one, and either the user is
        // not a crisis team member, or the user has ctmc=1 and is missing from the channel's comma
        // list. Example: channel ctmc "3,7" becomes ",3,7,", so user 7 matches ",7,", while user
        // 17 does not, because the commas prevent partial matches.
        return currentUser != null &&
                (channel == null ||
                        isChannelEmergency(channel) && !String.valueOf(currentUser.getId()).equals(channel.getConfig("emergency")) &&
                                (!"1".equals(currentUser.getConfigOrDefault("crisis_team_member", "0")) ||
                                        "1".equals(currentUser.getConfigOrDefault("ctmc", "0")) &&
                                                !String.format(",%s,", channel.getConfigOrDefault("ctmc", ""))
                                                        .contains(String.format(",%s,", currentUser.getId()))
                                )
                );
    }

    public static User getEmergentUser(Channel channel) {
        String emergentUserId = channel != null ? channel.getConfig("emergency") : null;
        NorvivexService.UserManager userManager = Globals.SERVICE.getUserManager();
        // StringUtils.isNumeric rejects null, empty and "-1" (the minus sign is not a digit), so
        // those give null; a digit string beyond the int range makes Integer.valueOf throw
        // NumberFormatException.
        return StringUtils.isNumeric(emergentUserId) && userManager != null ? userManager.getUser(Integer.valueOf(emergentUserId)) : null;
    }

    public static boolean isCurrentUserAllowedReleaseChannel(Channel channel) {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        User emergentUser = getEmergentUser(channel);
        boolean currentUserIsEmergent = currentUser != null && emergentUser != null && emergentUser.getId() == currentUser.getId();
        boolean isUserAllowedStopEmergency = isUserAllowedStopEmergency(currentUser);
        // Only an emergent current user with naemstop=1 is refused; anyone else, including a user
        // with no emergent counterpart, may release.
        return !currentUserIsEmergent || isUserAllowedStopEmergency;
    }

    public static boolean isCurrentUserAllowedStopEmergency() {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        return isUserAllowedStopEmergency(currentUser);
    }

    public static boolean isUserAllowedStopEmergency(User user) {
        // A missing naemstop key defaults to "0", so stopping is allowed unless it is explicitly
        // "1"; a null user may not stop.
        return user != null && !user.getConfigOrDefault("naemstop", "0").equals("1");
    }

    private static String getResourceByName(String name) {
        try {
            // A missing key makes getString throw, and the catch returns the key itself, e.g.
            // "title".
            return BUNDLE != null ? BUNDLE.getString(name) : name;
        } catch (Exception exception) {
            return name;
        }
    }

    public static void forbidEmergencyChannel(Channel channel) {
        // Dedupes through the set; a null channel throws at getId().
        FORBIDDEN_EMERGENCY_CHANNELS.add(channel.getId());
    }

    public static void unForbidEmergencyChannel(int channelId) {
        // Set.remove takes an Object, so the int is boxed and removed by value, not by index.
        FORBIDDEN_EMERGENCY_CHANNELS.remove(channelId);
    }

    public static boolean isEmergencyChannelForbidden(int id) {
        return FORBIDDEN_EMERGENCY_CHANNELS.contains(id);
    }

    public static void clearForbiddenEmergencyChannels() {
        FORBIDDEN_EMERGENCY_CHANNELS.clear();
    }

    public void toggleEmergency() {
        // RELEASE and START_NEW map directly to actions; NO_ACTION only resets the button so it
        // does not stay pressed.
        EmergencyToggleAction action = currentToggleAction();
        if (action == EmergencyToggleAction.RELEASE) {
            releaseOngoingEmergency();
        } else if (action == EmergencyToggleAction.START_NEW) {
            makeEmergency();
        } else {
            logger.warn("SOS toggle ignored: several active emergencies, release target ambiguous - use the per-channel release action");
            onEmergencyButtonPressed(false);
        }
    }

    /**
     * Whether the current context is an emergency that should be released by the SOS button:
     * either SOS/EM is active for the current user OR the current channel is an EM channel.
     */
    public static boolean isEmergencyReleaseContext() {
        return shouldReleaseOnToggle(isCurrentUserEmergency(), isCurrentChannelEmergency());
    }

    /**
     * Pure decision helper for {@link #isEmergencyReleaseContext()}.
     */
    static boolean shouldReleaseOnToggle(boolean currentUserEmergent, boolean currentChannelEmergency) {
        return currentUserEmergent || currentChannelEmergency;
    }

    /**
     * Action the emergency toggle should take, derived from the current context.
     */
    public enum EmergencyToggleAction {
        /** Release the emergency in the current context (own SOS/EM or current channel EM). */
        RELEASE,
        /** Start a new emergency. */
        START_NEW,
        /** No unambiguous action - do nothing instead of guessing a target emergency. */
        NO_ACTION
    }

    public interface OnEmergencyButtonPressedListener {
        /**
         * Receives true when an emergency starts, and false on stop or on an ignored toggle.
         */
        void onStateChange(boolean pressed);
    }

    public interface OnEmergencyButtonCountdownListener {
        /**
         * Receives the auto-PTT timeout in seconds, or 0 to clear the countdown.
         */
        void onCountDown(int seconds);
    }

    /**
     * Action the emergency toggle should perform for the current context.
     */
    public static EmergencyToggleAction currentToggleAction() {
        // All three arguments are evaluated eagerly, so the channel scan runs even when the first
        // two already decide the result.
        return toggleAction(
                isCurrentUserEmergency(),
                isCurrentChannelEmergency(),
                findReleasableRemoteEmergencyChannels().size()
        );
    }

    /**
     * Pure decision helper for {@link #currentToggleAction()}.
     *
     * @param currentUserEmergent          own SOS/EM is active
     * @param currentChannelEmergency      the current channel is an EM channel
     * @param releasableRemoteEmergencies  number of other emergency channels that may be released
     */
    static EmergencyToggleAction toggleAction(boolean currentUserEmergent,
                                              boolean currentChannelEmergency,
                                              int releasableRemoteEmergencies) {
        // Traces: (true, any, any) gives RELEASE; (false, false, 1) gives RELEASE; (false, false,
        // 3) gives NO_ACTION; (false, false, 0) gives START_NEW.
        if (shouldReleaseOnToggle(currentUserEmergent, currentChannelEmergency)) {
            return EmergencyToggleAction.RELEASE;
        }
        // No own SOS and not on an EM channel: release is only unambiguous when exactly one
        // foreign emergency exists; otherwise stay silent instead of guessing the target.
        if (releasableRemoteEmergencies == 1) {
            return EmergencyToggleAction.RELEASE;
        }
        // A list size cannot be negative, so every remaining case is zero and reaches START_NEW.
        if (releasableRemoteEmergencies > 1) {
            return EmergencyToggleAction.NO_ACTION;
        }
        return EmergencyToggleAction.START_NEW;
    }

    /**
     * Emergency channels other than the current one that the own user could release:
     * not removed, an EM channel and not forbidden for the current user.
     */
    public static List<Channel> findReleasableRemoteEmergencyChannels() {
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        Channel currentChannel = channelPlugin.getCurrentChannel();
        List<Channel> releasable = new ArrayList<>();
        for (Channel channel : channelPlugin.getChannels()) {
            if (channel == null || channel.isRemoved() || !isChannelEmergency(channel)) {
                continue;
            }
            // The current channel's emergency is released via the own-release path,
            // so it is never reported here.
            if (currentChannel != null && channel.getId() == currentChannel.getId()) {
                continue;
            }
            // With a null current user this check never skips, so every other live emergency
            // channel is counted.
            if (isChannelEmergencyForbidden(channel, currentUser)) {
                continue;
            }
            releasable.add(channel);
        }
        return releasable;
    }

    /**
     * Releases the emergency identified by the current context, or the single releasable
     * remote emergency if there is exactly one.
     */
    public void releaseOngoingEmergency() {
        if (isEmergencyReleaseContext()) {
            // stopEmergency rechecks that the current channel is an emergency channel and does
            // nothing otherwise.
            stopEmergency();
            return;
        }
        List<Channel> releasable = findReleasableRemoteEmergencyChannels();
        // The list is recomputed here, so the count can differ from the one currentToggleAction
        // saw if channels changed in between.
        if (releasable.size() == 1) {
            // The button is reset before the release commands go out.
            onEmergencyButtonPressed(false);
            releaseEmergencyChannel(releasable.get(0));
            return;
        }
        logger.warn("Emergency release skipped: {} releasable emergency channels, need exactly one", releasable.size());
        onEmergencyButtonPressed(false);
    }

    public void makeEmergency() {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        EmergencySettings emergencySettings = NorvivexDC.SETTINGS.getSettings(EmergencySettings.class);
        // Emergency is allowed unless the user has allow_em other than "1" or the EMERGENCY_MODE
        // setting is exactly "0"; a null setting value passes, because "0".equals(null) is false.
        if (currentUser.getConfigOrDefault("allow_em", "1").equals("1") && !"0".equals(emergencySettings.getApplicationSetting(EmergencySettings.SettingsKeys.EMERGENCY_MODE.getKey()))) {
            Channel channel = currentUser != null ? currentUser.getChannel() : null;
            GpsPosition geoPoint = currentUser != null ? currentUser.getGpsPosition() : null;
            // Does nothing if the user has no channel or is already emergent, so a second press
            // cannot restart the emergency.
            if (currentUser != null && channel != null && !isCurrentUserEmergency()) {
                IndividualCallPlugin callPlugin = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
                IndividualCallManager individualCallManager = callPlugin.getManager();

                // A currently granted PTT is released first, and any individual call is ended
                // before the SOS begins.
                if (Globals.SERVICE.getPttManager().getPtt().isGranted()) {
                    Globals.SERVICE.getPttManager().requestOrTogglePtt(false, true);
                }

                if (individualCallManager != null && individualCallManager.isInCall()) {
                    individualCallManager.endCall();
                }

                // This path always records SOS with empty text; the same type is reused later for
                // the stop event.
                currentEmergencyType = EmergencyEventType.SOS;
                String text = "";
                sendEmergencyStartEvent(currentUser, currentEmergencyType, text);

                // On a bridged channel the start is handled locally right away. Otherwise a
                // CallReq with called session 0 is sent, and onEmergencyStart runs later from
                // onCurrentUserChanged once the user shows as emergent.
                if (BridgePlugin.getChannelProvider(channel) != null) {
                    onEmergencyStart(currentUser);
                } else {
                    NorvivexProto.CallReq.Builder call = NorvivexProto.CallReq.newBuilder().setCalledSession(0);
                    Globals.SERVICE.getConnectionManager().sendMessage(MessageType.CallReq, call);
                }
            }
        } else {
            logger.warn("The emergency function is disabled.");
        }
    }

    public void stopEmergency() {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        Channel currentChannel = channelPlugin.getCurrentChannel();
        // Acts only when the current channel is in emergency; otherwise the whole method has no
        // effect.
        if (currentUser != null && currentChannel != null && isChannelEmergency(currentChannel)) {
            // The UI, countdown, PTT grant and recording are reset synchronously before the
            // channel release is scheduled.
            buttonListeners.forEach(listener -> listener.onStateChange(false));
            buttonListenersPtt.forEach(listener -> listener.onCountDown(0));
            Globals.SERVICE.getPttManager().getPtt().setGranted(false);
            NorvivexProtocolHost norvivexProtocolHost = Globals.SERVICE.getHost();
            if (norvivexProtocolHost != null) {
                norvivexProtocolHost.pttUpdate();
            }
            Globals.SERVICE.getAudioEngine().startRecording(false, 0);
            // The release runs on a new thread after roughly 60 ms, so this method returns before
            // any stop command or move is sent; an interrupted sleep still proceeds to the
            // release.
            new Thread(() -> {
                try {
                    Thread.sleep(60);
                } catch (InterruptedException ignored) {
                }
                releaseEmergencyChannel(currentChannel);
            }).start();
        }
    }

    /**
     * Returns true only after sending the stop command and the moves. It returns false with no
     * current or emergent user, with no dropper plugin, or when release is not allowed; in that
     * last case it broadcasts sendEmergencyStopCommandToAll instead.
     */
    public boolean releaseEmergencyChannel(Channel emergentChannel) {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        User emergentUser = getEmergentUser(emergentChannel);
        if (currentUser != null && emergentUser != null) {
            EmergencyDropperPlugin emergencyDropperPlugin = Globals.SERVICE.getPluginManager().getPlugin(EmergencyDropperPlugin.class);
            if (emergencyDropperPlugin == null) {
                return false;
            } else {
                if (!isCurrentUserAllowedReleaseChannel(emergentChannel)) {
                    emergencyDropperPlugin.sendEmergencyStopCommandToAll();
                    return false;
                } else {
                    emergencyDropperPlugin.sendEmergencyStopCommand(emergentUser);
                }

                // The user collection is copied into a new list before iterating over it.
                List<User> users = new ArrayList<>(Globals.SERVICE.getUserManager().getUsers());

                for (User user : users) {
                    // Matches by channel id, so every user in the emergency channel, not just the
                    // emergent one, is moved.
                    if (user.getChannel() != null && user.getChannel().getId() == emergentChannel.getId()) {
                        // Prefer the previous channel, but never return to the emergency channel itself.
                        int cid = releaseDestinationChannelId(
                                ChannelJumpingPlugin.getPreviousChannelId(user),
                                user.getChannel().getId(),
                                user.getChannel().getParentId());
                        // One UserState message per user, carrying the target channel, the user id
                        // and the session.
                        NorvivexProto.UserState.Builder us = NorvivexProto.UserState.newBuilder().setChannelId(cid).setUserId(user.getId()).setSession(user.getSession());
                        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.UserState, us);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Destination channel for leaving an emergency. The remembered "previous" channel is
     * used; if that record is missing (or it is the emergency channel itself) we fall back
     * to the emergency channel's parent.
     */
    static int releaseDestinationChannelId(int previousChannelId, int emergencyChannelId, int emergencyChannelParentId) {
        // Traces with emergency channel 30 and parent 5: previous 12 gives 12; previous -1 gives
        // 5; previous 30 gives 5. Id 0 counts as a valid previous channel.
        return previousChannelId >= 0 && previousChannelId != emergencyChannelId
                ? previousChannelId
                : emergencyChannelParentId;
    }

    public void sendEmergencyStartEvent(User user, EmergencyEventType type, String text) {
        if (user == null) return;
        // The position is sent only for users who share their location; otherwise it is null.
        GpsPosition gpsPosition = user.isShareLocation() ? user.getGpsPosition() : null;

        LwpPlugin lwpPlugin = Globals.SERVICE.getPluginManager().getPlugin(LwpPlugin.class);
        // The server-side event id arrives through the callback and is stored for the later stop
        // event, while the local event is created immediately with the current time.
        lwpPlugin.createEmergencyStartEvent(user.getId(), type, text, gpsPosition, e -> currentEmergencyId = e);
        lwpPlugin.createLwpEventLocally(user.getId(), type, text, gpsPosition, new Date());
    }

    public void sendEmergencyStopEvent(int eventId, User user, EmergencyEventType type, String text) {
        if (user == null) return;
        GpsPosition gpsPosition = user.isShareLocation() ? user.getGpsPosition() : null;

        LwpPlugin lwpPlugin = Globals.SERVICE.getPluginManager().getPlugin(LwpPlugin.class);
        // The stop event references the id of the server-side start event, not a new one.
        lwpPlugin.createEmergencyStopEvent(eventId, user.getId(), type, text, gpsPosition);
    }

    @Override
    public void onDisconnected() {
        videoEmergencyController.disable();
    }

    @Override
    public void onConnected() {
        // The video controller is re-enabled even when no current user is known yet.
        videoEmergencyController.enable();

        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        if (currentUser == null) return;
        // Touches the main window, so it runs on the JavaFX application thread and is skipped when
        // no window instance exists.
        Platform.runLater(() -> {
            MainWindowController mainWindowController = MainWindowController.getInstance();
            if (mainWindowController != null && !"1".equals(currentUser.getConfigOrDefault("v_em", "0"))) {
                mainWindowController.showPluginTab(false, this);
            }
        });

        // In TRPro builds no listener is registered, so automatic start and stop transitions do
        // not happen there. Each connect adds another listener, and the lambda ignores its
        // argument and uses the captured user.
        if (!ApplicationTypeUtil.isTRPro()) {
            currentUser.addOnUserChangeListener(user -> onCurrentUserChanged(currentUser));
        }
    }

    private void onCurrentUserChanged(User currentUser) {
        // Reacts only on a change: emergent with the flag false starts, not emergent with the flag
        // true stops, and repeated updates in the same state do nothing.
        boolean isEmergent = isCurrentUserEmergency();
        if (isEmergent && !currentlyEmergent) {
            onEmergencyStart(currentUser);
        } else if (!isEmergent && currentlyEmergent) {
            onEmergencyStop();
        }
    }

    /**
     * Clears the flag and stops video; the PTT is not touched here.
     */
    private void onEmergencyStop() {
        currentlyEmergent = false;
        VideoCallPlugin videoCallPlugin = Globals.SERVICE.getPluginManager().getPlugin(VideoCallPlugin.class);
        if (videoCallPlugin.isEnabled()) {
            videoCallPlugin.stopVideoStream();
        }
    }

    /**
     * Order: request emergency PTT, mark the buttons as pressed, start the auto-drop countdown,
     * then set the flag and optionally start video for v_em users.
     */
    private void onEmergencyStart(User currentUser) {
        logger.warn("EM REQUEST");
        Globals.SERVICE.getPttManager().emergencyPttRequest(true, true);
        buttonListeners.forEach(l -> l.onStateChange(true));
        dropPttTimeout();
        currentlyEmergent = true;
        if ("1".equals(currentUser.getConfigOrDefault("v_em", "0"))) {
            VideoCallPlugin videoCallPlugin = Globals.SERVICE.getPluginManager().getPlugin(VideoCallPlugin.class);
            if (videoCallPlugin.isEnabled()) {
                videoCallPlugin.startVideoStream();
            }
        }
    }

    private void dropPttTimeout() {
        // A non-numeric em_auto_ptt_timeout throws NumberFormatException; "0" or a missing key
        // disables the auto-drop.
        int pttTimeout = Integer.parseInt(Globals.SERVICE.getUserManager().getCurrentUser().getConfigOrDefault("em_auto_ptt_timeout", "0"));
        if (pttTimeout > 0) {
            // Example: "15" shows a 15-second countdown, then after 15000 ms the emergency PTT is
            // released; the thread is not kept, so a later stop does not cancel it.
            buttonListenersPtt.forEach(l -> l.onCountDown(pttTimeout));
            Thread thread = new Thread(() -> {
                try {
                    Thread.sleep(pttTimeout * 1000);
                    logger.warn("emergency ptt drop");
                    Globals.SERVICE.getPttManager().emergencyPttRequest(false, false);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            });
            thread.start();
        }
    }

    @Override
    public void onBeforeDisconnected() {
        // Cleared before disconnecting so that an emergency still present after reconnect is
        // treated as a new start.
        currentlyEmergent = false;
    }

    /**
     * Created in the constructor and shared by the view, the toolbar button and the
     * connect/disconnect hooks.
     */
    private final VideoEmergencyController videoEmergencyController;

    @Override
    public Node getView() {
        return videoEmergencyController.getVideoCallScreen();
    }

    /**
     * Built in the constructor with the SVG icon and the "red" style class.
     */
    private final TSPluginToggleButton emergencyToggleButton;

    @Override
    public TSPluginToggleButton getToolbarButton() {
        // Shown only while a video emergency is actually active.
        return videoEmergencyController.isActualVideoEmergency() ? emergencyToggleButton : null;
    }

    @Override
    public Image getIcon() {
        // No separate icon; the toolbar button carries its own SVG icon.
        return null;
    }

    @Override
    public String getName() {
        // Falls back to the literal key "title" when the bundle has no entry.
        return getResourceByName("title");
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
    public void enable() {
        // Registers both channel listeners before enabling video; disable removes them again.
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        channelPlugin.addListener(emergencyChannelListener);
        channelPlugin.addListener(stopEventSender);
        videoEmergencyController.enable();
        enabled = true;
    }

    @Override
    public void disable() {
        // Disabling also clears both listener lists, so UI components must add their listeners
        // again after a re-enable.
        enabled = false;
        videoEmergencyController.disable();
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        channelPlugin.removeListener(emergencyChannelListener);
        channelPlugin.removeListener(stopEventSender);
        buttonListeners.clear();
        buttonListenersPtt.clear();
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }

    void sendEmergencyStopEvent() {
        // Resets the button and countdown whenever the user has a channel, but sends the stop
        // event only once the start event id has arrived; the id is kept afterwards.
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        Channel channel = currentUser != null ? currentUser.getChannel() : null;
        if (currentUser != null && channel != null) {
            String text = "";
            buttonListeners.forEach(l -> l.onStateChange(false));
            buttonListenersPtt.forEach(l -> l.onCountDown(0));
            if (currentEmergencyId != null) {
                sendEmergencyStopEvent(currentEmergencyId, currentUser, currentEmergencyType, text);
            }
        }
    }

    private void sendEmergencyMessage(String text, EmergencyEventType emergencyEventType) {
        // SOS is sent with EMERGENCY priority and the raw text; any other type uses EVENT priority
        // and text built by MessageHelper.
        final int type = (emergencyEventType == EmergencyEventType.SOS)
                ? PriorityLevel.EMERGENCY.getId() : PriorityLevel.EVENT.getId();
        text = (emergencyEventType == EmergencyEventType.SOS) ? text :
                MessageHelper.createMessageText(text, emergencyEventType);

        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);

        NorvivexProto.TAMessage.Builder messageBuilder = NorvivexProto.TAMessage.newBuilder();
        messageBuilder.setText(text);
        messageBuilder.setType(type);
        // The message goes to the current user's default channel, not necessarily the emergency
        // channel.
        messageBuilder.setChannelId(channelPlugin.getDefaultChannelIdForCurrentUser());

        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.TAMessage, messageBuilder);
    }

    /**
     * Plain lists filled by the add methods and emptied in disable; every state change is
     * broadcast to all entries in insertion order.
     */
    private final List<OnEmergencyButtonPressedListener> buttonListeners = new ArrayList<>();
    private final List<OnEmergencyButtonCountdownListener> buttonListenersPtt = new ArrayList<>();

    public void onEmergencyButtonPressed(boolean pressed) {
        buttonListeners.forEach(l -> l.onStateChange(pressed));
    }

    public void addButtonListener(OnEmergencyButtonPressedListener listener) {
        buttonListeners.add(listener);
    }

    public void addCountdownListener(OnEmergencyButtonCountdownListener listener) {
        buttonListenersPtt.add(listener);
    }

    private void onEmergencyChannel(@NotNull Channel channel) {
        // Notify the video controller for removed channels or for video-emergency users
        // about emergencies started by someone else.
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        // Forwards removed channels, and emergencies of other users when the current user has
        // v_em=1, to the video controller.
        if (channel.isRemoved() ||
                currentUser != null &&
                        currentUser.getConfigOrDefault("v_em", "0").equals("1") &&
                        !channel.getConfigOrDefault("emergency", "-1").equals(String.valueOf(currentUser.getId()))) {
            videoEmergencyController.onEmergencyChannelStarted(channel);
        }
    }

    private void onEmergencyChannelUpdated(Channel channel) {
        EmergencyAcknowledgePlugin eaPlugin = Globals.SERVICE.getPluginManager().getPlugin(EmergencyAcknowledgePlugin.class);
        // Presence of "accepted" triggers acknowledge handling with the emergent user's id; a
        // missing id passes -1.
        if (channel.getConfig("accepted") != null) {
            try {
                int emergencyUserId = Integer.parseInt(channel.getConfigOrDefault("emergency", "-1"));
                eaPlugin.onAcknowledgeRequestedProcess(emergencyUserId);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Queried and pruned by the methods below; nothing in this class adds ids.
     */
    private final HashSet<Integer> ignoringUserId = new HashSet<>();

    public EmergencyPlugin() {
        // mWeight must be set first because it is passed to the button; getName already relies on
        // the static BUNDLE.
        mWeight = WEIGHT;
        emergencyToggleButton = new TSPluginToggleButton(getName(), Globals.SVG_BUNDLE.getString("emergencyVideoPluginIcon"), mWeight);
        emergencyToggleButton.getStyleClass().add("red");
        videoEmergencyController = VideoEmergencyController.build();
    }

    public boolean isUserIgnoring(Integer id) {
        return ignoringUserId.contains(id);
    }

    /**
     * Removing an id that is not present leaves the set unchanged.
     */
    public void removerUserFromIgnore(Integer id) {
        ignoringUserId.remove(id);
    }

    public void addButtonListener(PttComponent pttComponent) {
    }
}
