/*
 * A plugin with no view, icon, handler, settings or actions. Its only content is the resource
 * bundle, whose title also names the plugin.
 */
package norvivex.plugins.user_monitoring;

import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.settings.SettingsPresenter;

/**
 * User monitoring: here only its texts, used by the favourite-PTT editor for USER_MONITORING
 * tiles.
 */
public class UserMonitoringPlugin extends Plugin {

    /**
     * Loaded once, when the class is initialised, for the locale Globals gives at that moment; a
     * missing bundle makes class initialisation fail.
     */
    public static final ResourceBundle BUNDLE = ResourceBundle.getBundle(UserMonitoringPlugin.class.getName(), Globals.getLocale());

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
        // Reads the title key from the bundle, so a missing key throws MissingResourceException.
        return BUNDLE.getString("title");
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
        // Only the flag changes; nothing is started or stopped.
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
