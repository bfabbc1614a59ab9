package norvivex.plugins.permission;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.settings.SettingsPresenter;

/**
 * The user's rights on channels, as the server sent them with each channel.
 */
public class PermissionPlugin extends Plugin {

    private static Channel channel(int channelId) {
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        return channelPlugin != null ? channelPlugin.getChannel(channelId) : null;
    }

    public boolean canEnter(int channelId) {
        Channel channel = channel(channelId);
        return channel != null && channel.canEnter();
    }

    public boolean canListen(int channelId) {
        Channel channel = channel(channelId);
        return channel != null && channel.canListen();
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
