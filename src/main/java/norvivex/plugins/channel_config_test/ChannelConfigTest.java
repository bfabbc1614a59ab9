/*
 * Plugin whose only behaviour is an enabled flag tied to a class-wide debug switch; its view,
 * icon, name, protocol handler, settings view and action views all return null.
 */
package norvivex.plugins.channel_config_test;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.settings.SettingsPresenter;

/**
 * Test mode for bridge channel configs: while enabled, the SIP bridge logs every channel, user and
 * notification it handles. It is enabled only in debug mode.
 */
public class ChannelConfigTest extends Plugin {

    /**
     * Static, so one setDebug call affects every instance.
     */
    private static boolean debug = false;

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
        // Copies the debug value at this moment, so a later setDebug(true) takes effect only on
        // the next enable.
        enabled = debug;
    }

    @Override
    public void disable() {
        // Clears the flag whatever the debug switch says.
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

    @Override
    public void setDebug(boolean debug) {
        ChannelConfigTest.debug = debug;
    }
}
