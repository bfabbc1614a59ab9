/*
 * Enforces a "select the channel before push-to-talk" rule. When the current channel's config key
 * select_channel_to_ptt is "1", PTT is allowed only within a number of seconds after the last
 * selection moment. That number comes from select_channel_to_ptt_timeout, default 10. The
 * selection moment, lastSelectTime, is refreshed in three cases: on a switch to a different
 * channel seen through user changes, on a click on the already current channel, and on sent voice.
 * A periodic ticker recomputes the remaining seconds and notifies listeners only when the value
 * changes. enable registers with the user, audio and individual-call sources and starts the
 * ticker; disable removes them and resets the state.
 */
package norvivex.plugins.select_to_ptt;

import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import javafx.scene.Node;
import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.audio.AudioListener;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.ticker.Ticker;
import norvivex.kotlin.utils.custom.controls.buttons.TSPluginToggleButton;
import norvivex.model.Channel;
import norvivex.model.OnUserChangeListener;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.idividualcall.IndividualCall;
import norvivex.plugins.idividualcall.IndividualCallManager;
import norvivex.plugins.idividualcall.IndividualCallObserver;
import norvivex.plugins.idividualcall.IndividualCallPlugin;
import norvivex.plugins.remote_recording.RemoteRecordingPlugin;
import norvivex.settings.SettingsPresenter;

public class SelectToPttPlugin extends Plugin implements OnUserChangeListener, AudioListener, IndividualCallObserver {
    private static final Logger logger = LoggerFactory.getLogger(SelectToPttPlugin.class.getName());
    /**
     * Looked up once for the default locale; getResourceByName falls back to the key itself.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("norvivex.plugins.select_to_ptt.SelectToPttPlugin", Globals.getLocale());
    /**
     * In seconds, used when the channel is missing or its timeout config does not parse.
     */
    private static final int DEFAULT_INITIAL_TIMEOUT = 10;
    /**
     * Copy-on-write, so listeners may be added or removed while a notification loop iterates over
     * them.
     */
    private final List<SelectToPttPluginListener> listeners = new CopyOnWriteArrayList<>();
    private Future<?> timerTask;
    private Channel selectedChannel;
    /**
     * Epoch seconds of the last selection moment; 0 means none. It is volatile because the ticker
     * task reads it as well as the event callbacks.
     */
    private volatile long lastSelectTime;
    /**
     * Last remaining-seconds value broadcast to listeners, used to suppress repeated
     * notifications.
     */
    private volatile int lastTimeLeft;

    public SelectToPttPlugin() {
        mWeight = 1000;
        pluginToggleButton = new TSPluginToggleButton(getName(), mWeight);
    }

    public static String getResourceByName(String name) {
        try {
            return bundle != null ? bundle.getString(name) : name;
        } catch (Exception e) {
            // A missing key raises from getString; the key name is returned instead.
            return name;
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
    public void enable() {
        enabled = true;

        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();

        if (currentUser != null) {
            currentUser.addOnUserChangeListener(this);
        }

        Globals.SERVICE.addAudioListener(this);
        IndividualCallPlugin callPlugin = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
        IndividualCallManager callManager = callPlugin.getManager();

        if (callManager != null) {
            callManager.addObserver(this);
        }

        startUpdateTimer();
        // Runs after the ticker starts, so enabling opens a fresh full window and listeners hear
        // the new remaining time at once.
        updateLastSelectTime();
    }

    @Override
    public void disable() {
        enabled = false;
        stopUpdateTimer();
        IndividualCallPlugin callPlugin = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
        IndividualCallManager callManager = callPlugin.getManager();

        if (callManager != null) {
            callManager.removeObserver(this);
        }

        Globals.SERVICE.removeAudioListener(this);
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();

        if (currentUser != null) {
            currentUser.removeOnUserChangeListener(this);
        }

        // Clearing selectedChannel makes the next channel seen count as a new selection. With
        // lastSelectTime at 0, getTimeLeft is 0. For example, 10 minus about 1.7 billion elapsed
        // seconds clamps to 0.
        selectedChannel = null;
        lastSelectTime = 0;
    }

    @Override
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }

    @Override
    public void onUserChanged(User user) {
        // Reacts only to user changes for which isChanged(1) holds.
        if (user != null && user.isChanged(1)) {
            ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
            Channel currentChannel = channelPlugin.getCurrentChannel();

            // Only a switch to a channel other than the one last recorded restarts the window, and
            // listeners are told even if the remaining time did not change.
            if (currentChannel != null && !currentChannel.equals(selectedChannel)) {
                selectedChannel = currentChannel;
                updateLastSelectTime();
                listeners.forEach(SelectToPttPluginListener::onSelectToPttStateUpdated);
            }
        }
    }

    @Override
    public void onVoiceSent(byte[] frame, User currentUser, Channel currentChannel) {
        RemoteRecordingPlugin remoteRecordingPlugin = Globals.SERVICE.getPluginManager().getPlugin(RemoteRecordingPlugin.class);

        if (remoteRecordingPlugin.isRecording(currentUser.getId())) {
            return;
        }

        IndividualCallPlugin callPlugin = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
        IndividualCallManager callManager = callPlugin.getManager();
        boolean isIndividualCall = callManager != null && callManager.isInActiveCall();

        if (isIndividualCall) {
            return;
        }

        updateLastSelectTime();
    }

    @Override
    public void onVoiceReceived(byte[] frame, User userFrom, Channel userChannel) {

    }

    @Override
    public void newIndividualCall(IndividualCall call) {

    }

    @Override
    public void individualCallUpdated(IndividualCall call) {
        // An individual call changes the outcome of isNeededSelect, so listeners are asked to
        // re-read the state.
        listeners.forEach(SelectToPttPluginListener::onSelectToPttStateUpdated);
    }

    public void onChannelClicked(Channel channel) {
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        Channel currentChannel = channelPlugin.getCurrentChannel();

        // Only a click on the channel that is already current, compared by id, refreshes the
        // window.
        if (currentChannel != null && channel != null && currentChannel.getId() == channel.getId()) {
            updateLastSelectTime();
        }
    }

    /**
     * True only when there is a current channel, no active individual call, and the channel's
     * select_channel_to_ptt config is exactly "1"; a missing key reads as "0".
     */
    public boolean isNeededSelect() {
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        Channel currentChannel = channelPlugin.getCurrentChannel();

        if (currentChannel == null) {
            return false;
        }

        IndividualCallPlugin callPlugin = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
        IndividualCallManager callManager = callPlugin.getManager();
        boolean isIndividualCall = callManager != null && callManager.isInActiveCall();

        if (isIndividualCall) {
            return false;
        }

        return "1".equals(currentChannel.getConfigOrDefault("select_channel_to_ptt", "0"));
    }

    public boolean canStartPtt() {
        // PTT is allowed when no selection is required, or while time remains. For example, with a
        // 10-second timeout and the last selection 12 seconds ago, getTimeLeft is 0 and this
        // returns false.
        return !isNeededSelect() || getTimeLeft() > 0;
    }

    public int getInitialTimeout() {
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        Channel currentChannel = channelPlugin.getCurrentChannel();

        if (currentChannel == null) {
            return DEFAULT_INITIAL_TIMEOUT;
        }

        int initialTimeout = DEFAULT_INITIAL_TIMEOUT;

        try {
            // A non-numeric value such as "abc" throws in parseInt; the error is logged and the
            // default of 10 is kept.
            String config = currentChannel.getConfigOrDefault("select_channel_to_ptt_timeout", String.valueOf(DEFAULT_INITIAL_TIMEOUT));
            initialTimeout = Integer.parseInt(config);
        } catch (Exception e) {
            logger.error(ExceptionUtils.buildStackTrace(e));
        }

        return initialTimeout;
    }

    public int getTimeLeft() {
        // Whole seconds. With a timeout of 10 and lastSelectTime 3 seconds ago, this gives 10 - 3
        // = 7. Negative results clamp to 0.
        int timeLeft = getInitialTimeout() - (int) (System.currentTimeMillis() / 1000L - lastSelectTime);
        return Math.max(timeLeft, 0);
    }

    private void startUpdateTimer() {
        // Stopping any earlier task first keeps repeated enable calls from leaving two tickers
        // running.
        Ticker.stop(timerTask);
        timerTask = Ticker.start(() -> {
            // Exceptions are logged here rather than propagating out of the ticker task.
            try {
                checkUpdated();
            } catch (Exception e) {
                logger.error(ExceptionUtils.buildStackTrace(e));
            }
        }, 300);
    }

    private void stopUpdateTimer() {
        Ticker.stop(timerTask);
    }

    private void updateLastSelectTime() {
        // Whole epoch seconds, matching the arithmetic in getTimeLeft.
        lastSelectTime = System.currentTimeMillis() / 1000;
        checkUpdated();
    }

    private void checkUpdated() {
        int timeLeft = getTimeLeft();

        // Listeners hear only changes in the seconds count. Ticks within the same second, or while
        // the count stays at 0, send nothing.
        if (timeLeft != lastTimeLeft) {
            lastTimeLeft = timeLeft;
            listeners.forEach(SelectToPttPluginListener::onSelectToPttStateUpdated);
        }
    }

    public void addListener(SelectToPttPluginListener listener) {
        // No duplicate check; a listener added twice is notified twice per update.
        listeners.add(listener);
    }

    public void removeListener(SelectToPttPluginListener listener) {
        listeners.remove(listener);
    }
}
