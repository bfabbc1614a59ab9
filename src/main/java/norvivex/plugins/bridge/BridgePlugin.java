package norvivex.plugins.bridge;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.Image;

import org.apache.commons.lang3.StringUtils;

import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.settings.SettingsPresenter;

/**
 * Bridge providers of users and channels. Users and channels that come through a bridge (SIP,
 * TETRA, analog radio) carry the provider name in their "br" config; those without it belong to
 * the dispatcher server itself. The plugin has no view of its own.
 */
public class BridgePlugin extends Plugin {

    private static final String KEY_PROVIDER = "br";

    /**
     * The provider the user comes from, or null for a server user.
     */
    public static String getUserProvider(User user) {
        return user == null ? null : StringUtils.trimToNull(user.getConfig(KEY_PROVIDER));
    }

    /**
     * The provider of a bridged channel, or null for a server channel.
     */
    public static String getChannelProvider(Channel channel) {
        return channel == null ? null : StringUtils.trimToNull(channel.getConfig(KEY_PROVIDER));
    }

    /**
     * True for users of the dispatcher server; an unknown (null) user counts as one.
     */
    public static boolean isUserFromServer(User user) {
        return getUserProvider(user) == null;
    }

    /**
     * The root channel of a bridge only holds the bridge's gateway users and can not be used as a
     * talk group.
     */
    public static boolean isRestrictedChannel(Channel channel) {
        return getChannelProvider(channel) != null && channel.getParentId() == 0;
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
    }

    @Override
    public void disable() {
        enabled = false;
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
