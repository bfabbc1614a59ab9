/*
 * Ties the console to a local map server and an external map program. enable creates the
 * REST-backed zone, waypoint and detailed map repositories, starts the zone event service, the map
 * server, the floor plans service and the shared user list. disable stops them again. openMapTool
 * starts the program on a free port, and a background loop connects a websocket to it. Once open,
 * that session gets zone and detailed map observers and the visible users. Map client messages go
 * through the repositories to the server, while server data events go back out through the
 * observers. The session and observers are volatile because websocket, executor and FX threads all
 * touch them.
 */
package norvivex.plugins.maptooljs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.kotlin.utils.custom.controls.buttons.TSPluginToggleButton;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.fplns_indoor.controller.FplnsIndoorViewController;
import norvivex.plugins.map.event.MapEventService;
import norvivex.plugins.maptooljs.buildingsservice.FloorPlansService;
import norvivex.plugins.maptooljs.bean.waypoint.WaypointBean;
import norvivex.plugins.maptooljs.bean.zone.PermittedEntity;
import norvivex.plugins.maptooljs.bean.zone.ZoneBean;
import norvivex.plugins.maptooljs.externalcontrollers.communication.managers.DetailedMapObserverForExternal;
import norvivex.plugins.maptooljs.externalcontrollers.communication.managers.ZoneObserverForExternals;
import norvivex.plugins.maptooljs.externalcontrollers.communication.out.ExternalCommunicator;
import norvivex.plugins.maptooljs.externalcontrollers.communication.out.SharedUserFeed;
import norvivex.plugins.maptooljs.externalcontrollers.data.LayerUpdateType;
import norvivex.plugins.maptooljs.externalcontrollers.data.MessageType;
import norvivex.plugins.maptooljs.externalcontrollers.data.ZoneMessageType;
import norvivex.plugins.maptooljs.externalcontrollers.program.ExternalProgramController;
import norvivex.plugins.maptooljs.externalcontrollers.program.QtProgramController;
import norvivex.plugins.maptooljs.managers.SharedUserListManager;
import norvivex.plugins.maptooljs.mapserver.MapService;
import norvivex.plugins.maptooljs.repository.restful.RestServices;
import norvivex.plugins.maptooljs.repository.restful.detailed_map.DetailedMapListWriteAdapter;
import norvivex.plugins.maptooljs.repository.restful.detailed_map.DetailedMapListWriteRepository;
import norvivex.plugins.maptooljs.repository.restful.detailed_map.DetailedMapService;
import norvivex.plugins.maptooljs.repository.restful.waypoints.WaypointListWriteAdapter;
import norvivex.plugins.maptooljs.repository.restful.waypoints.WaypointListWriteRepository;
import norvivex.plugins.maptooljs.repository.restful.waypoints.WaypointService;
import norvivex.plugins_common.local_map.model.DetailedMap;
import norvivex.plugins.maptooljs.repository.restful.zones.ZoneListWriteAdapter;
import norvivex.plugins.maptooljs.repository.restful.zones.ZoneListWriteRepository;
import norvivex.plugins.maptooljs.repository.restful.zones.ZoneService;
import norvivex.plugins.osm.OsmMapView;
import norvivex.model.User;
import norvivex.plugins_common.local_map.position.GpsPosition;
import norvivex.service.connection.ConnectionServiceListener;
import norvivex.settings.SettingsPresenter;

/**
 * The map tool: an external map program driven by the console. While connected the console runs
 * the local map server (the map UI and the map clients' websockets, whose zone edits go to the
 * server); "Open map tool" starts the map program, which listens on a communication port the
 * console then connects to and sends the layers on (all zones at once, then each change the server
 * reports).
 */
public class MapToolJSPlugin extends Plugin implements ConnectionServiceListener {

    private static final Logger logger = LoggerFactory.getLogger(MapToolJSPlugin.class.getName());
    /**
     * Null when no bundle exists for the locale; getResourceByName then returns keys as they are.
     */
    private static final ResourceBundle BUNDLE = loadBundle();
    /** How long the console tries to reach a started program's communication port. */
    private static final int CONNECT_ATTEMPTS = 120;

    /**
     * Shared Gson for the map beans exchanged with the map program and the server.
     */
    public static final Gson GSON = new GsonBuilder().create();

    /**
     * Created on the first enable and kept across later disable and enable cycles.
     */
    private ExternalProgramController externalProgramController;

    /**
     * Copy-on-write, so other threads can iterate the markers while new ones are added; each add
     * copies the whole list.
     */
    private final List<OsmMapView.Marker> markers = new CopyOnWriteArrayList<>();

    /** The zone events of the zones the current user manages; listens from enable on. */
    private final MapEventService mapEventService = new MapEventService(ConnectionPlugin.getConnectionService());

    private ZoneListWriteRepository serverZones;
    private WaypointListWriteRepository serverWaypoints;
    private DetailedMapListWriteRepository serverDetailedMaps;
    private DetailedMapService detailedMapService;
    /**
     * Set when a session opens and cleared when it closes. Readers copy it to a local first, so
     * the null check and the call use the same object.
     */
    private volatile DetailedMapObserverForExternal detailedMapObserver;
    private ZoneService zoneService;
    private MapService mapService;
    /**
     * The one session whose close clears the observers; closes of any other session leave them
     * untouched.
     */
    private volatile Session communicationSession;
    private volatile ZoneObserverForExternals zoneObserver;
    /**
     * Also holds the tab's view in its properties under "view". Resetting it to null makes getView
     * build a new view.
     */
    private Label state;
    private SharedUserListManager sharedUserListManager;
    /** The indoor floor plans' beacons (set on enable). */
    private FplnsIndoorViewController fplnsIndoorViewController;
    /** The indoor floor plans (the server config fplns), loaded once the server session is up (set on enable). */
    private FloorPlansService floorPlansService;

    public MapToolJSPlugin() {
        mWeight = 1000;
        pluginToggleButton = new TSPluginToggleButton(getName(), Globals.SVG_BUNDLE.getString("tree_not_on_map_icon"), mWeight);
    }

    /**
     * Turns a missing bundle into null instead of an exception, so the static initialiser cannot
     * fail on it.
     */
    private static ResourceBundle loadBundle() {
        try {
            return ResourceBundle.getBundle(MapToolJSPlugin.class.getName(), Globals.getLocale());
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * Any lookup failure returns the key itself; for example, a missing "open" entry shows the
     * text "open".
     */
    public static String getResourceByName(String name) {
        try {
            return BUNDLE != null ? BUNDLE.getString(name) : name;
        } catch (Exception e) {
            return name;
        }
    }

    /**
     * Markers put on the map, newest first, for the map program to show.
     */
    public List<OsmMapView.Marker> getMarkers() {
        return markers;
    }

    public void addMarker(GpsPosition position, String name, String description, boolean select,
                          boolean isCurrentUser, boolean isRadio) {
        // addFirst keeps the newest marker at index 0.
        markers.addFirst(new OsmMapView.Marker(position, name, description, isCurrentUser, isRadio));
    }

    /**
     * The controller of the external map program, or null before the first enable.
     */
    public ExternalProgramController getExternalProgramController() {
        return externalProgramController;
    }

    /** The port of the local map server, or 0 while it is not running. */
    public int getActiveServerPort() {
        return mapService != null ? mapService.getListeningPort() : 0;
    }

    @Override
    public void enable() {
        // The repositories are created before the background load is queued, because
        // loadDetailedMaps reads detailedMapService.
        mapEventService.start();
        zoneService = RestServices.create(ZoneService.class);
        serverZones = new ZoneListWriteAdapter(zoneService);
        serverWaypoints = new WaypointListWriteAdapter(RestServices.create(WaypointService.class));
        detailedMapService = RestServices.create(DetailedMapService.class);
        serverDetailedMaps = new DetailedMapListWriteAdapter(detailedMapService, ConnectionPlugin.getConnectionService());
        Globals.EXECUTOR_SERVICE.execute(this::loadDetailedMaps);
        mapService = new MapService(this, 0, "/maptooljs", "index.html");
        // A failed start is only logged and enable carries on, so the plugin ends up enabled
        // without a working local server.
        try {
            mapService.start(0, true);
        } catch (IOException e) {
            logger.error("The local map server did not start", e);
        }
        if (externalProgramController == null) {
            externalProgramController = new QtProgramController();
        }
        // The floor plans service exists before this plugin registers as a connection listener,
        // because onConnected uses it straight away.
        floorPlansService = new FloorPlansService();
        ConnectionPlugin.getConnectionService().addListener(this);
        fplnsIndoorViewController = new FplnsIndoorViewController();
        // The indoor controller is new, so the cached tab view, which embeds the old controller's
        // view, is dropped and rebuilt on the next getView.
        state = null;
        // Covers a session that is already up when the plugin is enabled; otherwise the floor
        // plans load in onConnected.
        if (ConnectionPlugin.getConnectionService().getToken() != null) {
            floorPlansService.checkAndUpdateMaptoolFloorPlansFileJSON();
        }
        sharedUserListManager = new SharedUserListManager(this);
        // The observer is registered first and then given the current users, so it starts with the
        // full list.
        Globals.SERVICE.getUserManager().registerUserObserver(sharedUserListManager);
        sharedUserListManager.onUsersAdded(Globals.SERVICE.getUserManager().getUsers());
        // Set last, so openMapTool and getView refuse to act until every part above exists.
        enabled = true;
    }

    @Override
    public void disable() {
        // Cleared first, so openMapTool and getView refuse to act while the parts are being torn
        // down.
        enabled = false;
        mapEventService.stop();
        ConnectionPlugin.getConnectionService().removeListener(this);
        Globals.SERVICE.getUserManager().unregisterUserObserver(sharedUserListManager);
        sharedUserListManager.stop();
        fplnsIndoorViewController.onDisconnect();
        if (externalProgramController != null) {
            externalProgramController.stop();
        }
        // The program is stopped before its session is closed.
        closeCommunication();
        if (mapService != null) {
            mapService.stop();
            // Nulled so getActiveServerPort reports 0 after disable.
            mapService = null;
        }
    }

    /**
     * Starts the map program (unless it runs) on a free communication port and connects to it.
     */
    public void openMapTool() {
        // Nothing happens while the plugin is off or a program is already running, so repeated
        // clicks do not start a second one.
        if (!enabled || externalProgramController.isRunning()) {
            return;
        }
        int port;
        // Port 0 asks the operating system for a free port. The socket is closed by
        // try-with-resources right away, leaving the port for the program to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        } catch (IOException e) {
            logger.error("No free port for the map program", e);
            return;
        }
        // The state changes and connecting starts only when the program reports a successful
        // start. connect runs on the executor because it can block for about a minute.
        if (externalProgramController.start(port)) {
            showState("state_starting");
            Globals.EXECUTOR_SERVICE.execute(() -> connect(port));
        }
    }

    private void connect(int port) {
        // The loop also stops as soon as the program is no longer running, for instance when it
        // exits early.
        for (int attempt = 0; attempt < CONNECT_ATTEMPTS && externalProgramController.isRunning(); attempt++) {
            try {
                // The endpoint only forwards open and close to the plugin methods that own the
                // shared session state.
                ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
                    @Override
                    public void onOpen(Session session, EndpointConfig config) {
                        communicationOpened(session);
                    }

                    @Override
                    public void onClose(Session session, CloseReason closeReason) {
                        communicationClosed(session);
                    }
                }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:" + port + "/"));
                // The first connect that does not throw ends the loop.
                return;
            } catch (Exception notYet) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the loop is abandoned.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        // Reached when every attempt failed or the program stopped running first.
        logger.warn("The map program did not open its communication port {}", port);
    }

    private void communicationOpened(Session session) {
        logger.info("Map program connected");
        // The session is stored before the user loop below, because updateUserList sends only
        // through the stored open session.
        communicationSession = session;
        zoneObserver = new ZoneObserverForExternals(session, zoneService);
        zoneObserver.start();
        // The floor plans are checked again now that a program can receive them.
        floorPlansService.checkAndUpdateMaptoolFloorPlansFileJSON();
        detailedMapObserver = new DetailedMapObserverForExternal(session);
        detailedMapObserver.start();
        // Iterates a copy, so users added or removed during the loop do not disturb it.
        for (User user : new ArrayList<>(Globals.SERVICE.getUserManager().getUsers())) {
            if (user.isVisible()) {
                updateUserList(user);
            }
        }
        showState("state_open");
    }

    /** The user's latest state goes to the map program's user list (while it is connected). */
    public void updateUserList(User user) {
        // Read once into a local, so a close on another thread cannot null it between the check
        // and the send.
        Session session = communicationSession;
        if (session != null && session.isOpen()) {
            SharedUserFeed.send(session, user);
        }
    }

    public FplnsIndoorViewController getFplnsIndoorViewController() {
        return fplnsIndoorViewController;
    }

    public FloorPlansService getFloorPlansService() {
        return floorPlansService;
    }

    public SharedUserListManager getSharedUserListManager() {
        return sharedUserListManager;
    }

    private void communicationClosed(Session session) {
        // A close of an older session after a newer one opened leaves the newer session and its
        // observers in place.
        if (communicationSession == session) {
            communicationSession = null;
            if (zoneObserver != null) {
                zoneObserver.stop();
                zoneObserver = null;
                // Cleared with the zone observer, because communicationOpened always sets both
                // together.
                detailedMapObserver = null;
            }
            showState("state_closed");
        }
        // Runs for every closing session, current or stale.
        ExternalCommunicator.shutdownWriter(session);
    }

    private void closeCommunication() {
        Session session = communicationSession;
        if (session != null) {
            try {
                // Closing may fire onClose, which calls communicationClosed as well. The second
                // call then finds the session already cleared and only repeats the writer
                // shutdown.
                session.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            communicationClosed(session);
        }
    }

    /**
     * A message of a map client: the zone edits of a LayerUpdate of the ZONES layer are written to
     * the server (which then reports the changes to every console); a floor plans edit (FLOOR_PLANS
     * layer) uploads the new floor plans config and images.
     */
    public void onExternalMessage(String json) {
        // Parsing and the server writes run on the executor, so the thread that delivered the
        // message returns at once.
        Globals.EXECUTOR_SERVICE.execute(() -> {
            try {
                JSONObject root = new JSONObject(json);
                JSONObject layer = root.optJSONObject("body");
                // Messages nest three levels: the root's type must be LayerUpdate, the body's type
                // names the layer, and the inner body holds an edit type and its own body. A
                // message missing the outer body, or of another root type, is only logged.
                if (root.optInt("type") != MessageType.LayerUpdate.getId() || layer == null) {
                    logger.info("Map message ignored: {}", json);
                    return;
                }
                if (layer.optInt("type") == LayerUpdateType.WAYPOINTS.getId()) {
                    onWaypointMessage(layer.getJSONObject("body"));
                    return;
                } else if (layer.optInt("type") == LayerUpdateType.DETAILED_MAPS.getId()) {
                    onDetailedMapMessage(layer.getJSONObject("body"));
                    return;
                } else if (layer.optInt("type") == LayerUpdateType.FLOOR_PLANS.getId()) {
                    floorPlansService.updateConfigFile(layer.getJSONObject("body"));
                    return;
                }
                // Every layer type not matched above is read as a zone edit.
                JSONObject zones = layer.getJSONObject("body");
                // String.valueOf turns an object, array or number alike into text for Gson. For
                // example, a Removed body of 17 becomes "17" and then Integer 17.
                String body = String.valueOf(zones.get("body"));
                // byId can give null here; the case null branch handles it, since a switch without
                // that case throws on a null selector.
                switch (ZoneMessageType.byId(zones.getInt("type"))) {
                    case Added -> serverZones.add(GSON.fromJson(body, ZoneBean.class));
                    case Updated -> serverZones.update(GSON.fromJson(body, ZoneBean.class));
                    case AddedList -> serverZones.add(GSON.<List<ZoneBean>>fromJson(body, new TypeToken<List<ZoneBean>>() { }.getType()));
                    case UpdatedList -> serverZones.update(GSON.<List<ZoneBean>>fromJson(body, new TypeToken<List<ZoneBean>>() { }.getType()));
                    case Removed -> serverZones.delete(Integer.valueOf(body));
                    case RemovedList -> serverZones.delete(GSON.<List<Integer>>fromJson(body, new TypeToken<List<Integer>>() { }.getType()));
                    case Permissions -> {
                        // The body has the form {"id": n, "permitted_entities": [...]}, and only
                        // that zone's permitted entities are replaced.
                        JSONObject permissions = new JSONObject(body);
                        serverZones.update(permissions.getInt("id"), GSON.<List<PermittedEntity>>fromJson(
                                permissions.getJSONArray("permitted_entities").toString(), new TypeToken<List<PermittedEntity>>() { }.getType()));
                    }
                    case Rewrite -> serverZones.rewrite(GSON.<List<ZoneBean>>fromJson(body, new TypeToken<List<ZoneBean>>() { }.getType()));
                    case null -> logger.info("Unknown zone message: {}", json);
                }
            } catch (RuntimeException broken) {
                logger.warn("Bad map message {}: {}", json, broken.toString());
            }
        });
    }

    /** Waypoint edits of a map client: Added, Updated, Removed (an id), RemovedList and Rewrite go to the server. */
    private void onWaypointMessage(JSONObject message) {
        String body = String.valueOf(message.get("body"));
        // Same edit types and body rules as zones, except that Permissions has no waypoint meaning
        // and is only logged.
        switch (ZoneMessageType.byId(message.getInt("type"))) {
            case Added -> serverWaypoints.add(GSON.fromJson(body, WaypointBean.class));
            case Updated -> serverWaypoints.update(GSON.fromJson(body, WaypointBean.class));
            case AddedList -> serverWaypoints.add(GSON.<List<WaypointBean>>fromJson(body, new TypeToken<List<WaypointBean>>() { }.getType()));
            case UpdatedList -> serverWaypoints.update(GSON.<List<WaypointBean>>fromJson(body, new TypeToken<List<WaypointBean>>() { }.getType()));
            case Removed -> serverWaypoints.delete(Integer.valueOf(body));
            case RemovedList -> serverWaypoints.delete(GSON.<List<Integer>>fromJson(body, new TypeToken<List<Integer>>() { }.getType()));
            case Rewrite -> serverWaypoints.rewrite(GSON.<List<WaypointBean>>fromJson(body, new TypeToken<List<WaypointBean>>() { }.getType()));
            case Permissions -> logger.info("Unknown waypoint message: {}", message);
            case null -> logger.info("Unknown waypoint message: {}", message);
        }
    }

    /**
     * Detailed map edits of a map client: Added (with the "filepath" of its image, uploaded first),
     * Updated and Removed (an id; its image is removed too) go to the server.
     */
    private void onDetailedMapMessage(JSONObject message) {
        String body = String.valueOf(message.get("body"));
        switch (ZoneMessageType.byId(message.getInt("type"))) {
            case Added -> {
                DetailedMap map = GSON.fromJson(body, DetailedMap.class);
                // The file path comes from the raw JSON rather than the Gson result, and becomes
                // an empty string when the key is absent.
                map.setFilepath(new JSONObject(body).optString("filepath"));
                serverDetailedMaps.add(map);
            }
            case Updated -> serverDetailedMaps.update(GSON.fromJson(body, DetailedMap.class));
            // Detailed map ids are parsed as long, while zone and waypoint ids are parsed as
            // Integer.
            case Removed -> serverDetailedMaps.delete(Long.valueOf(body));
            // Covers AddedList, UpdatedList, RemovedList, Rewrite and Permissions. A null from
            // byId matches no case here, not even default, so it throws and is logged by the
            // caller's catch.
            default -> logger.info("Unknown detailed map message: {}", message);
        }
    }

    private void loadDetailedMaps() {
        try {
            // Blocking call; it runs on the executor that enable queued it on.
            retrofit2.Response<DetailedMapService.ListDetailedMapsResponse> response = detailedMapService.getDetailedMaps().execute();
            // Only a 200 response with a list fills the shared map, keyed by map id. Any other
            // answer leaves the map unchanged.
            if (response.code() == 200 && response.body() != null && response.body().getDetailedMaps() != null) {
                response.body().getDetailedMaps().forEach(map -> DetailedMapObserverForExternal.DETAILED_MAP_MAP.put(map.getId(), map));
            }
        } catch (IOException | RuntimeException e) {
            logger.warn("Detailed maps not loaded: {}", e.toString());
        }
    }

    /** The server session is up (its token is there): the floor plans are loaded. */
    @Override
    public void onConnected() {
        // Runs on every reported connect, so each new server session reloads the floor plans.
        floorPlansService.checkAndUpdateMaptoolFloorPlansFileJSON();
    }

    /** The server's zone changes (zone_create, zone_update: {"zone": ...}; zone_delete: {"id": ...}) go to the map program. */
    @Override
    public void onDataReceived(String type, String data) {
        // Detailed map events are handled before the zone observer check, so the shared map stays
        // current even when no program is connected.
        if ("detailed_map_create".equals(type) || "detailed_map_update".equals(type) || "detailed_map_delete".equals(type)) {
            onDetailedMapEvent(type, new JSONObject(data));
            return;
        }
        ZoneObserverForExternals observer = zoneObserver;
        // Zone events that arrive while no program is connected are dropped, not queued.
        if (observer == null || type == null || !type.startsWith("zone_")) {
            return;
        }
        switch (type) {
            case "zone_create" -> observer.add(GSON.fromJson(new JSONObject(data).getJSONObject("zone").toString(), ZoneBean.class));
            case "zone_update" -> observer.update(GSON.fromJson(new JSONObject(data).getJSONObject("zone").toString(), ZoneBean.class));
            case "zone_delete" -> observer.delete(new JSONObject(data).getInt("id"));
            // Other zone_ types are ignored.
            default -> {
            }
        }
    }

    /** detailed_map_create / detailed_map_update {"detailed_map": ...}, detailed_map_delete {"id": ...}: kept, and passed to the map program. */
    private void onDetailedMapEvent(String type, JSONObject data) {
        DetailedMapObserverForExternal observer = detailedMapObserver;
        if ("detailed_map_delete".equals(type)) {
            long id = data.getLong("id");
            // Removed from the shared map whether or not a program is connected; the observer is
            // told only when one is.
            DetailedMapObserverForExternal.DETAILED_MAP_MAP.remove(id);
            if (observer != null) {
                observer.delete(id);
            }
            return;
        }
        DetailedMap map = GSON.fromJson(data.getJSONObject("detailed_map").toString(), DetailedMap.class);
        DetailedMapObserverForExternal.DETAILED_MAP_MAP.put(map.getId(), map);
        if (observer != null) {
            observer.update(map);
        }
    }

    private void showState(String key) {
        // Callers run on executor and websocket threads, so the label is changed on the FX thread.
        // The null check sits inside because enable can reset the label before the task runs.
        Platform.runLater(() -> {
            if (state != null) {
                state.setText(getResourceByName(key));
            }
        });
    }

    /** The map tab: the map tool's state and the button that opens it. */
    @Override
    public Node getView() {
        // A disabled plugin shows no tab content.
        if (!enabled) {
            return null;
        }
        // The view is built once per enable and then handed out again from the label's properties.
        if (state == null) {
            // The first text reflects whether a program is already running, for example one kept
            // from before the tab was built.
            state = new Label(getResourceByName(externalProgramController.isRunning() ? "state_open" : "state_closed"));
            Button open = new Button(getResourceByName("open"));
            open.getStyleClass().add("map-tool-open");
            open.setOnAction(e -> openMapTool());
            VBox view = new VBox(10, state, open, fplnsIndoorViewController.getView());
            view.getStyleClass().add("map-tool");
            view.setStyle("-fx-padding: 16;");
            state.getProperties().put("view", view);
        }
        return (Node) state.getProperties().get("view");
    }

    @Override
    public Image getIcon() {
        // No icon, protocol handler, settings view or action views are offered; each of these
        // returns null.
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
    public List<UserActionView> createUserActionViews() {
        return null;
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }
}
