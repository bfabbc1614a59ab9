/*
 * Plugin entry for the OSM map. It hands out a lazily built marker-list view and offers no icon,
 * protocol handler, settings or actions. Both enable and disable leave the plugin disabled.
 */
package norvivex.plugins.osm;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.settings.SettingsPresenter;

/**
 * The OSM map. No tile source is attached in this build, so the plugin stays disabled.
 */
public class OsmMapPlugin extends Plugin {

    private OsmMapView view;

    public OsmMapPlugin() {
        mWeight = 1100;
    }

    @Override
    public Node getView() {
        // The view is built on the first request and the same instance is returned afterwards, so
        // markers added to it stay across calls.
        if (view == null) {
            view = new OsmMapView();
        }
        return view;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return "OSM";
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
        // Enable keeps the flag false, just like disable.
        enabled = false;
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
