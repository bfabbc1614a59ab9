/*
 * Plugin that owns one call manager and one call pane and ties them to the plugin lifecycle.
 * enable registers the manager for server notifications; disable removes it and then ends any call
 * on this side. The pane is created when it is first requested and registered as an observer at
 * that time. The static getResourceByName serves the localized texts to both this plugin and the
 * pane.
 */
package norvivex.plugins.idividualcall;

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
 * Individual calls between the dispatcher and one other user. The manager exists for the whole
 * life of the plugin, so observers may register before the plugin is enabled; it receives the
 * call signalling only while the plugin is enabled. The view shows the current call.
 */
public class IndividualCallPlugin extends Plugin {

    private static final String RESOURCE_BASE_NAME = IndividualCallPlugin.class.getPackage().getName() + ".IndividualCallPlugin";
    /**
     * Loaded once, with the application's locale, when the class is initialised; getBundle throws
     * if no bundle is found.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(RESOURCE_BASE_NAME, Globals.getLocale());

    private final IndividualCallManager manager = new IndividualCallManager();
    private IndividualCallPane view;

    public IndividualCallPlugin() {
        mWeight = 200;
    }

    /**
     * A missing key gives the key itself.
     */
    public static String getResourceByName(String name) {
        // Any lookup failure returns the key, so the UI shows the raw key instead of failing.
        try {
            return BUNDLE.getString(name);
        } catch (Exception exception) {
            return name;
        }
    }

    public IndividualCallManager getManager() {
        return manager;
    }

    @Override
    public Node getView() {
        // The pane is built only once, which also keeps it from being registered as an observer
        // twice.
        if (view == null) {
            view = new IndividualCallPane(manager);
            manager.addObserver(view);
        }
        return view;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return getResourceByName("individual_call");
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
        Globals.SERVICE.getServerNotificationManager().registerServerNotificationListener(manager);
        enabled = true;
    }

    /**
     * A call still going ends on this side when the connection goes down.
     */
    @Override
    public void disable() {
        enabled = false;
        // The listener is removed before endCall, so no new step from the server can restart a
        // call after it has been ended here.
        Globals.SERVICE.getServerNotificationManager().unregisterServerNotificationListener(manager);
        manager.endCall();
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
