/*
 * Registers the favourite-PTT workspace as a plugin. enable creates the view controller once and
 * subscribes it to connection events. It loads the tiles at once only when a connection is up and
 * not reconnecting; otherwise the listener's onConnected triggers the load. disable removes the
 * listener but keeps the controller and its tiles, so enabling again reuses them.
 * getResourceByName is the text lookup shared by the settings page, the configurator cells and the
 * workspace.
 */
package norvivex.plugins.favorite_ptt;

import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.Globals;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.favorite_ptt.view.workspace.simple.FavoritePttViewController;
import norvivex.kotlin.utils.custom.controls.buttons.TSPluginToggleButton;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;
import norvivex.settings.SettingsPresenter;

/**
 * Favourite-PTT plugin: owns the texts of the favourite-PTT tiles, their editor and their settings
 * page. The settings page is added by SettingsView itself, so the plugin returns none.
 */
public class FavoritePttPlugin extends Plugin {

    /**
     * Following the ResourceBundle naming rule, the bundle files sit in this class's package under
     * the name FavoritePttPlugin, with locale suffixes.
     */
    private static final String RESOURCE_BASE_NAME = FavoritePttPlugin.class.getPackage().getName() + ".FavoritePttPlugin";
    /**
     * Loaded once at class initialization with the locale current at that time.
     */
    public static final ResourceBundle BUNDLE = ResourceBundle.getBundle(RESOURCE_BASE_NAME, Globals.getLocale());

    /**
     * A missing key returns the key itself, so the UI shows the raw key instead of failing.
     */
    /** ShortcutSettings id of the favourite-PTT shortcut ("fptt"). */
    public static final int SHORTCUT = 9;

    /**
     * Null until the first enable; until then getView returns null.
     */
    private FavoritePttViewController viewController;
    /** The tiles load once the server session (its token) is up, and again after a reconnect. */
    private final ConnectionServiceListener serverSession = new ConnectionServiceListener() {
        @Override
        public void onConnected() {
            // The listener is added only in enable, after the controller exists, so viewController
            // is set here.
            viewController.load();
        }
    };

    public FavoritePttPlugin() {
        // Set before the toggle button is built, because the button takes the weight; the button's
        // label is the "title" text, or "title" itself when the key is missing.
        this.mWeight = 350;
        this.pluginToggleButton = new TSPluginToggleButton(getName(), mWeight);
    }

    public static String getResourceByName(String name) {
        try {
            return BUNDLE.getString(name);
        } catch (Exception exception) {
            return name;
        }
    }

    @Override
    public Node getView() {
        return viewController != null ? viewController.getView() : null;
    }

    public FavoritePttViewController getViewController() {
        return viewController;
    }

    @Override
    public Integer getShortcutIndex() {
        return SHORTCUT;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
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
        if (viewController == null) {
            viewController = new FavoritePttViewController();
        }
        ConnectionService connectionService = ConnectionPlugin.getConnectionService();
        connectionService.addListener(serverSession);
        // While a reconnect is in progress the load is skipped; onConnected loads the tiles once
        // the session is back.
        if (connectionService.isConnected() && !connectionService.isReconnectInProgress()) {
            viewController.load();
        }
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
        // Only the connection listener is dropped; the controller and its tiles stay.
        ConnectionPlugin.getConnectionService().removeListener(serverSession);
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
