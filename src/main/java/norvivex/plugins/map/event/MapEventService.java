/*
 * Receives typed data messages from the connection service, parses those that carry a zone into
 * ZoneBean objects and passes each one to the handler registered for its type. Handlers are
 * registered only in the constructor and only when isTRodon() is true. Otherwise the map stays
 * empty and every message is ignored. start and stop attach and detach this service as a
 * connection listener, so messages are handled only between those calls. A message reaches its
 * handler only if its zone's manager id equals the current user's id.
 */
package norvivex.plugins.map.event;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.ApplicationTypeUtil;
import norvivex.model.User;
import norvivex.plugins.map.event.handler.AllowChannelChangeEventHandler;
import norvivex.plugins.map.event.handler.BlockChannelChangeEventHandler;
import norvivex.plugins.map.event.handler.MapEventHandler;
import norvivex.plugins.map.event.handler.PassInEventHandler;
import norvivex.plugins.map.event.handler.PassOutEventHandler;
import norvivex.plugins.map.event.handler.StreamingInEventHandler;
import norvivex.plugins.map.event.handler.StreamingOutEventHandler;
import norvivex.plugins.map.event.handler.ZoneConnectInEventHandler;
import norvivex.plugins.map.event.handler.ZoneDisconnectFromEventHandler;
import norvivex.plugins.map.event.handler.ZoneEmptyEventHandler;
import norvivex.plugins.map.event.handler.ZoneInEventHandler;
import norvivex.plugins.map.event.handler.ZoneOutEventHandler;
import norvivex.plugins.map.event.handler.ZoneStayTimeEventHandler;
import norvivex.plugins.maptooljs.MapToolJSPlugin;
import norvivex.plugins.maptooljs.bean.zone.ZoneBean;
import norvivex.plugins.maptooljs.bean.zone.ZoneManagerBean;
import norvivex.plugins.maptooljs.bean.zone.ZonePropertiesBean;
import norvivex.service.LifecycleService;
import norvivex.service.connection.ConnectionService;
import norvivex.service.connection.ConnectionServiceListener;

public class MapEventService implements LifecycleService, ConnectionServiceListener {

    private static final Logger logger = LoggerFactory.getLogger(MapEventService.class.getName());

    private final ConnectionService connectionService;
    /**
     * Maps message type strings to handlers, with one handler instance reused for every message of
     * that type. The map is filled in the constructor and is not changed anywhere else in this
     * class.
     */
    private final Map<String, MapEventHandler> handlers = new HashMap<>();

    public MapEventService(ConnectionService connectionService) {
        this.connectionService = connectionService;

        // The keys must match the incoming type argument exactly, because HashMap lookup is exact
        // and case-sensitive.
        if (ApplicationTypeUtil.isTRodon()) {
            handlers.put("allow_channel", new AllowChannelChangeEventHandler());
            handlers.put("block_channel", new BlockChannelChangeEventHandler());
            handlers.put("streaming_in", new StreamingInEventHandler());
            handlers.put("streaming_out", new StreamingOutEventHandler());
            handlers.put("zone_in", new ZoneInEventHandler());
            handlers.put("zone_out", new ZoneOutEventHandler());
            handlers.put("connect_in_zone", new ZoneConnectInEventHandler());
            handlers.put("disconnect_in_zone", new ZoneDisconnectFromEventHandler());
            handlers.put("zone_empty", new ZoneEmptyEventHandler());
            handlers.put("zone_stay_time_elapsed", new ZoneStayTimeEventHandler());
            handlers.put("pass_in", new PassInEventHandler());
            handlers.put("pass_out", new PassOutEventHandler());
        }
    }

    @Override
    public void init() {

    }

    @Override
    public void start() {
        // Registering here rather than in the constructor means no message is handled before start
        // has been called.
        connectionService.addListener(this);
    }

    @Override
    public void stop() {
        connectionService.removeListener(this);
    }

    @Override
    public void reset() {

    }

    @Override
    public void onDataReceived(String type, String data) {
        // A null, empty or whitespace-only type or data ends processing at once.
        if (StringUtils.isAnyBlank(type, data)) {
            return;
        }
        // Unregistered types return before logging and JSON parsing, so their payloads are never
        // parsed.
        if (!handlers.containsKey(type)) {
            return;
        }

        logger.warn(String.format("%s: %s", type, data));
        // org.json throws JSONException on malformed data, and nothing here catches it, so the
        // exception reaches the caller.
        JSONObject jsonObject = new JSONObject(data);
        JSONObject zoneObject = jsonObject.has("zone") ? jsonObject.getJSONObject("zone") : null;
        // A message without an "id" key gives user id 0, which the handlers pass to getUser.
        int userId = jsonObject.has("id") ? jsonObject.getInt("id") : 0;

        // The zone object is turned back into JSON text and parsed with Gson. Without a "zone" key
        // the bean stays null and the message is dropped.
        String zoneJson = zoneObject != null ? zoneObject.toString() : null;
        ZoneBean zoneBean = StringUtils.isNotBlank(zoneJson) ? MapToolJSPlugin.GSON.fromJson(zoneJson, ZoneBean.class) : null;

        // For example, with a current user id of 12, a zone whose properties.zoneManager.id is 12
        // is handled, while an id of 7, or a zone without properties, is skipped.
        if (zoneBean != null && canHandle(zoneBean)) {
            MapEventHandler handler = handlers.get(type);
            handler.handle(userId, zoneBean);
        }
    }

    /**
     * Returns true only when the properties, the zone manager and the current user are all present
     * and the two ids are equal. Any missing link gives false.
     */
    private boolean canHandle(ZoneBean zoneBean) {
        ZonePropertiesBean properties = zoneBean.getProperties();
        ZoneManagerBean zoneManagerBean = properties != null ? properties.getZoneManager() : null;
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();

        return properties != null && zoneManagerBean != null && currentUser != null && currentUser.getId() == zoneManagerBean.getId();
    }
}
