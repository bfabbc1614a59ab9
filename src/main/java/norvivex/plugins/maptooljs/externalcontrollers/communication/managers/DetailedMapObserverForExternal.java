/*
 * Mirrors the server's detailed maps into a static map shared by every instance and forwards each
 * change over this instance's WebSocket session. Each add, update or delete first changes the
 * shared map, then serializes the beans with the plugin's Gson and passes them to sendData, which
 * wraps them as a layer update of type DETAILED_MAPS. executeStart replays the shared map, so a
 * session that starts later still receives the maps already known.
 */
package norvivex.plugins.maptooljs.externalcontrollers.communication.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

import org.json.JSONArray;
import org.json.JSONObject;

import norvivex.plugins.maptooljs.MapToolJSPlugin;
import norvivex.plugins.maptooljs.externalcontrollers.communication.out.ExternalCommunicationManager;
import norvivex.plugins.maptooljs.externalcontrollers.data.LayerUpdateType;
import norvivex.plugins.maptooljs.externalcontrollers.data.MessageType;
import norvivex.plugins.maptooljs.externalcontrollers.data.ZoneMessageType;
import norvivex.plugins.maptooljs.repository.restful.detailed_map.DetailedMapListWriteRepository;
import norvivex.plugins_common.local_map.model.DetailedMap;

/**
 * Keeps the server's detailed maps by id and publishes them to the map program as DETAILED_MAPS
 * layer updates (same item message types as the zones).
 */
public class DetailedMapObserverForExternal extends ExternalCommunicationManager implements DetailedMapListWriteRepository {

    /** The server's detailed maps by id, as last reported. */
    public static final Map<Long, DetailedMap> DETAILED_MAP_MAP = new ConcurrentHashMap<>();

    public DetailedMapObserverForExternal(Session session) {
        super(session);
    }

    @Override
    public void add(DetailedMap bean) {
        DETAILED_MAP_MAP.put(bean.getId(), bean);
        // Gson gives a string, which is parsed into a JSONObject so the body carries a JSON object
        // rather than text.
        sendData(ZoneMessageType.Added, new JSONObject(MapToolJSPlugin.GSON.toJson(bean)));
    }

    @Override
    public void update(DetailedMap bean) {
        DETAILED_MAP_MAP.put(bean.getId(), bean);
        sendData(ZoneMessageType.Updated, new JSONObject(MapToolJSPlugin.GSON.toJson(bean)));
    }

    @Override
    public void add(List<DetailedMap> list) {
        // Every map is stored before the single AddedList message is sent, so the shared map
        // already holds the whole list when the message goes out; if an id repeats in the list,
        // the last entry wins.
        list.forEach(map -> DETAILED_MAP_MAP.put(map.getId(), map));
        sendData(ZoneMessageType.AddedList, new JSONArray(MapToolJSPlugin.GSON.toJson(list)));
    }

    @Override
    public void update(List<DetailedMap> list) {
        list.forEach(map -> DETAILED_MAP_MAP.put(map.getId(), map));
        sendData(ZoneMessageType.UpdatedList, new JSONArray(MapToolJSPlugin.GSON.toJson(list)));
    }

    @Override
    public void delete(Long id) {
        DETAILED_MAP_MAP.remove(id);
        // A single delete sends the bare Long id, while the list form wraps the ids in a
        // JSONArray.
        sendData(ZoneMessageType.Removed, id);
    }

    @Override
    public void delete(List<Long> ids) {
        ids.forEach(DETAILED_MAP_MAP::remove);
        sendData(ZoneMessageType.RemovedList, new JSONArray(ids));
    }

    @Override
    public void deleteAll() {
    }

    @Override
    public void rewrite(List<DetailedMap> list) {
    }

    @Override
    protected void executeStart() {
        // Copying the values takes a snapshot of the concurrent map; when it is empty nothing is
        // sent, so an empty layer produces no message.
        List<DetailedMap> maps = new ArrayList<>(DETAILED_MAP_MAP.values());
        if (!maps.isEmpty()) {
            sendData(ZoneMessageType.AddedList, new JSONArray(MapToolJSPlugin.GSON.toJson(maps)));
        }
    }

    @Override
    protected void executeStop() {
    }

    /**
     * Example: delete(5L) sends a LayerUpdate message whose object holds type set to the
     * DETAILED_MAPS id and body built by buildBodyObject from the Removed id and 5.
     */
    private void sendData(ZoneMessageType type, Object data) {
        JSONObject bodyObject = new JSONObject();
        bodyObject.put("type", LayerUpdateType.DETAILED_MAPS.getId());
        bodyObject.put("body", buildBodyObject(type.getId(), data));
        send(MessageType.LayerUpdate.getId(), bodyObject);
    }
}
