/*
 * Voice frames arrive through onVoiceReceived and record or refresh one talk per channel id in a
 * concurrent map. A ticker started by enable checks every 200 ms for talks silent longer than the
 * timeout and removes them; listenChannelFinished and disable remove talks at once. Starts and
 * ends are passed to the FX thread, which sets or clears the channel's talking-user name and
 * notifies the listeners. The last reported talker is remembered, so each notice also carries the
 * old values.
 */
package norvivex.plugins.talking_user;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.audio.AudioListener;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.ticker.Ticker;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.settings.SettingsPresenter;

/**
 * Works out who is talking from the received voice frames. A talk starts with the first frame of a
 * user on a channel and ends when that channel has had no frame for {@link #TALK_TIMEOUT_MS}. The
 * channel's talking-user name follows, and listeners hear of every start and end.
 */
public class TalkingUserPlugin extends Plugin implements AudioListener {

    private static final Logger logger = LoggerFactory.getLogger(TalkingUserPlugin.class.getName());
    /**
     * With a check every 200 ms, a talk ends between about 600 and 800 ms after its last frame.
     */
    static final long TALK_TIMEOUT_MS = 600;
    private static final long CHECK_PERIOD_MS = 200;

    /**
     * Copy-on-write, so listeners may be added or removed while a notice is going out.
     */
    private final List<TalkingUserChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Active talks by channel id.
     */
    private final Map<Integer, Talk> talks = new ConcurrentHashMap<>();
    /**
     * Updated only for a non-null talker, so after a talk ends the old values still name that
     * talker.
     */
    private volatile Channel lastChannel;
    private volatile User lastTalkingUser;
    private Future<?> timeoutTask;

    public TalkingUserPlugin() {
        mWeight = 1000;
    }

    private static final class Talk {
        final Channel channel;
        final User user;
        /**
         * Volatile because each frame refreshes it while the timeout check reads it.
         */
        volatile long lastFrameTime;

        Talk(Channel channel, User user, long lastFrameTime) {
            this.channel = channel;
            this.user = user;
            this.lastFrameTime = lastFrameTime;
        }
    }

    public void addTalkingUserChangeListener(TalkingUserChangeListener listener) {
        listeners.add(listener);
    }

    public void removeTalkingUserChangeListener(TalkingUserChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listening to the channel stopped, so a talk on it ends now.
     */
    public void listenChannelFinished(Channel channel) {
        if (channel != null) {
            Talk talk = talks.remove(channel.getId());
            if (talk != null) {
                onTalkEnded(talk);
            }
        }
    }

    @Override
    public void onVoiceReceived(byte[] frame, User userFrom, Channel userChannel) {
        if (userFrom == null || userChannel == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Talk talk = talks.get(userChannel.getId());
        // The same user on the same channel only refreshes the time. A different user on that
        // channel replaces the entry and starts a new talk, and the replaced talk gets no end
        // notice.
        if (talk != null && talk.user.getId() == userFrom.getId()) {
            talk.lastFrameTime = now;
            return;
        }
        Talk started = new Talk(userChannel, userFrom, now);
        talks.put(userChannel.getId(), started);
        onTalkStarted(started);
    }

    @Override
    public void onVoiceSent(byte[] frame, User currentUser, Channel currentChannel) {
    }

    private void checkTimeouts() {
        long now = System.currentTimeMillis();
        for (Talk talk : talks.values()) {
            // Removing only when the entry is still this talk keeps a newer talk on the channel
            // from being ended. It also ends each talk only once, even when listenChannelFinished
            // removes it at the same time.
            if (now - talk.lastFrameTime > TALK_TIMEOUT_MS && talks.remove(talk.channel.getId(), talk)) {
                onTalkEnded(talk);
            }
        }
    }

    private void onTalkStarted(Talk talk) {
        Platform.runLater(() -> {
            talk.channel.setTalkingUserName(talk.user.getName());
            notifyListeners(talk.channel, talk.user);
        });
    }

    private void onTalkEnded(Talk talk) {
        // The map is read when the runnable runs, so it reflects talks started or ended in
        // between.
        Platform.runLater(() -> {
            // A newer talk on the same channel keeps its name.
            if (!talks.containsKey(talk.channel.getId())) {
                talk.channel.setTalkingUserName(null);
            }
            // A talk still going on another channel becomes the shown one again.
            Talk remaining = talks.values().stream().findFirst().orElse(null);
            // With several talks left, the one reported is whichever the map yields first; with
            // none left, listeners get null for both channel and user.
            if (remaining != null) {
                notifyListeners(remaining.channel, remaining.user);
            } else {
                notifyListeners(null, null);
            }
        });
    }

    private void notifyListeners(Channel channel, User talkingUser) {
        Channel oldChannel = lastChannel;
        User oldTalkingUser = lastTalkingUser;
        if (channel != null) {
            lastChannel = channel;
            lastTalkingUser = talkingUser;
        }
        for (TalkingUserChangeListener listener : listeners) {
            // A failing listener is logged, and the rest are still notified.
            try {
                listener.onTalkingUserChanged(channel, oldChannel, talkingUser, oldTalkingUser);
            } catch (Exception e) {
                logger.error(ExceptionUtils.buildStackTrace(e));
            }
        }
    }

    @Override
    public void enable() {
        Globals.SERVICE.addAudioListener(this);
        // Stopping the old task first keeps a repeated enable from running two checks.
        Ticker.stop(timeoutTask);
        timeoutTask = Ticker.start(this::checkTimeouts, CHECK_PERIOD_MS, CHECK_PERIOD_MS);
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
        Globals.SERVICE.removeAudioListener(this);
        Ticker.stop(timeoutTask);
        timeoutTask = null;
        // End notices that run after the clear find the map empty, so each clears its channel's
        // name and reports null.
        talks.values().forEach(this::onTalkEnded);
        talks.clear();
    }

    @Override
    public Node getView() {
        // There is no view, icon, name, handler, settings or action; the plugin only works in the
        // background.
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
