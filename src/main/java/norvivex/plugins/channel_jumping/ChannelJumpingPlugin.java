/*
 * Plugin that works out where to send a user back to after a channel jump, using the user's stored
 * last channel and last static channel; enable and disable only toggle the flag, and it supplies
 * no view or handlers.
 */
package norvivex.plugins.channel_jumping;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.settings.SettingsPresenter;

/**
 * Knows where a user came from, so a user can be sent back after a jump into another channel.
 */
public class ChannelJumpingPlugin extends Plugin {

    public ChannelJumpingPlugin() {
        mWeight = 1000;
    }

    /**
     * The channel the user was in before the current one, if it still exists; otherwise the user's
     * last static channel; -1 when neither is known.
     */
    public static int getPreviousChannelId(User user) {
        // A null user has no history, so -1 comes back without touching the plugin manager.
        if (user == null) {
            return -1;
        }
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        int lastChannelId = user.getLastChannelId();
        // The last channel counts only if it is non-negative, the channel plugin is loaded and it
        // still knows the channel; a user whose last channel 12 was deleted falls through to the
        // static channel.
        if (lastChannelId >= 0 && channelPlugin != null && channelPlugin.getChannel(lastChannelId) != null) {
            return lastChannelId;
        }
        // Any negative static id collapses to -1, so callers need to test only for -1.
        return user.getLastStaticChannelId() >= 0 ? user.getLastStaticChannelId() : -1;
    }

    @Override
    public void enable() {
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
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
