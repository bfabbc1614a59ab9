package norvivex.plugins.maptooljs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.image.Image;

import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.map.event.MapEventService;
import norvivex.plugins.maptooljs.externalcontrollers.program.ExternalProgramController;
import norvivex.plugins.osm.OsmMapView;
import norvivex.plugins_common.local_map.position.GpsPosition;
import norvivex.settings.SettingsPresenter;

/**
 * The map tool: an external map program driven by the console. No program launcher is attached in
 * this build, so the plugin stays disabled.
 */
public class MapToolJSPlugin extends Plugin {

    /**
     * Shared Gson for the map beans exchanged with the map program and the server.
     */
    public static final Gson GSON = new GsonBuilder().create();

    private ExternalProgramController externalProgramController;

    /** The zone events of the zones the current user manages; listens from enable on. */
    private final MapEventService mapEventService = new MapEventService(ConnectionPlugin.getConnectionService());

    private final List<OsmMapView.Marker> markers = new CopyOnWriteArrayList<>();

    public MapToolJSPlugin() {
        mWeight = 1000;
    }

    /**
     * Markers put on the map, newest first, for the map program to show.
     */
    public List<OsmMapView.Marker> getMarkers() {
        return markers;
    }

    public void addMarker(GpsPosition position, String name, String description, boolean select,
                          boolean isCurrentUser, boolean isRadio) {
        markers.addFirst(new OsmMapView.Marker(position, name, description, isCurrentUser, isRadio));
    }

    /**
     * The controller of the external map program, or null when none is attached.
     */
    public ExternalProgramController getExternalProgramController() {
        return externalProgramController;
    }

    /**
     * The map tool works only through its external program, so without one attached it stays
     * disabled.
     */
    @Override
    public void enable() {
        mapEventService.start();
        enabled = externalProgramController != null;
    }

    @Override
    public void disable() {
        enabled = false;
        mapEventService.stop();
        if (externalProgramController != null) {
            externalProgramController.stop();
        }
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
