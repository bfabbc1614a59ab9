/*
 * Ties one connection service to the plugin's enable and disable lifecycle. A single
 * ConnectionService is created lazily and held in a static field, so every instance and the static
 * accessor share it. The constructor already asks for it so the ConnectionManager can be built
 * around it. enable() copies protocol, host, port, server id and password from ConnectionUtil into
 * the service, adds the manager as a listener, and calls init() before start(); disable() takes it
 * back down. The view, icon, name and other UI hooks all return null.
 */
package norvivex.plugins.connection;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.dc.common.ConnectionUtil;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.service.connection.ConnectionService;
import norvivex.settings.SettingsPresenter;

public class ConnectionPlugin extends Plugin {
    private final ConnectionManager connectionManager;
    /**
     * Shared by all instances and set only inside getConnectionService().
     */
    private static ConnectionService connectionService;

    public ConnectionPlugin() {
        connectionManager = new ConnectionManager(getConnectionService());
    }

    public static ConnectionService getConnectionService() {
        if (connectionService == null) {
            connectionService = new ConnectionService();
        }
        return connectionService;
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
        ConnectionService connectionService = getConnectionService();
        connectionService.setProtocol(ConnectionUtil.getProtocol());
        connectionService.setHost(ConnectionUtil.getHost());
        connectionService.setPort(ConnectionUtil.getPort());
        connectionService.setServerId(ConnectionUtil.getServerId());
        connectionService.setPassword(ConnectionUtil.getPassword());
        // Settings and the listener are all set before init(), which runs before start().
        connectionService.addListener(connectionManager);

        connectionService.init();
        connectionService.start();

        enabled = true;
    }

    @Override
    public void disable() {
        // Reads the field directly; it is never null here, because the constructor already called
        // getConnectionService().
        enabled = false;
        // The flag is cleared first, then a disconnect request with a null argument goes out
        // before stop() and reset().
        connectionService.sendDisconnectRequest(null);
        connectionService.stop();
        connectionService.reset();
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
    public void onConnected() {
        getConnectionService().ensureConnected();
    }
}
