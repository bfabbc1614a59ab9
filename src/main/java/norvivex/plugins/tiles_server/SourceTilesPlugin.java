/*
 * Answers the map program's tile questions from the dispatcher server's configs on every call,
 * without caching: the tile server and its token, whether local tiles are used, and the maximum
 * zoom. Local tiles are used when tile_server is null, empty or only whitespace.
 */
package norvivex.plugins.tiles_server;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.Image;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.settings.SettingsPresenter;

/**
 * Where the map program takes its map tiles from: the tile server the dispatcher server names
 * (server configs tile_server, tile_server_token, tile_max_zoom), or the program's local tiles when
 * the server names none.
 */
public class SourceTilesPlugin extends Plugin {

    static final int DEFAULT_MAX_ZOOM = 18;
    static final int LIMIT_MAX_ZOOM = 20;

    public SourceTilesPlugin() {
        mWeight = 1000;
    }

    public boolean isUseLocalTiles() {
        return StringUtils.isBlank(getTileServer());
    }

    public String getTileServer() {
        return Globals.SERVICE.getServerManager().getConfig("tile_server");
    }

    public String getTileServerToken() {
        return Globals.SERVICE.getServerManager().getConfig("tile_server_token");
    }

    /** The server's tile_max_zoom when it is a number from 1 to 20, else 18. */
    public int getValidZoomValue() {
        String zoom = Globals.SERVICE.getServerManager().getConfigOrDefault("tile_max_zoom", "");
        // Only one- or two-digit numbers are parsed, so long digit strings can't overflow
        // parseInt. For example, 20 gives 20, while 123, -5 and the empty default give 18. Both 0
        // and 25 fail the range check and give 18.
        int value = StringUtils.isNumeric(zoom) && zoom.length() < 3 ? Integer.parseInt(zoom) : DEFAULT_MAX_ZOOM;
        return value >= 1 && value <= LIMIT_MAX_ZOOM ? value : DEFAULT_MAX_ZOOM;
    }

    @Override
    public void enable() {
        // Enabling only sets the flag; there is nothing to start.
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
    }

    @Override
    public Node getView() {
        // Returns null for every view and action because the plugin has no UI of its own.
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
