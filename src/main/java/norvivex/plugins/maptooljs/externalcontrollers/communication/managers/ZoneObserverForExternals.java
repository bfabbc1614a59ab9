/*
 * Forwards zone changes to an external client over a websocket session. Each write-repository call
 * serializes its zone bean or beans to JSON with the plugin's Gson instance and wraps them in a
 * body tagged with a zone message type. sendData then wraps that body as a zone layer update
 * before handing it to the inherited send. On start, resendAll fetches the full zone list from the
 * REST service on a background task and pushes it as one added-list message, so a newly connected
 * client receives the current state.
 */
package norvivex.plugins.maptooljs.externalcontrollers.communication.managers;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import javax.websocket.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import norvivex.plugins.maptooljs.MapToolJSPlugin;
import norvivex.plugins.maptooljs.bean.zone.ZoneBean;
import norvivex.plugins.maptooljs.externalcontrollers.communication.out.ExternalCommunicationManager;
import norvivex.plugins.maptooljs.externalcontrollers.data.LayerUpdateType;
import norvivex.plugins.maptooljs.externalcontrollers.data.MessageType;
import norvivex.plugins.maptooljs.externalcontrollers.data.ZoneMessageType;
import norvivex.plugins.maptooljs.repository.restful.zones.ZoneListWriteRepository;
import norvivex.plugins.maptooljs.repository.restful.zones.ZoneService;

public class ZoneObserverForExternals extends ExternalCommunicationManager implements ZoneListWriteRepository {

  private static final Logger logger = Logger.getLogger(ZoneObserverForExternals.class.getName());
  private final ZoneService service;

  public ZoneObserverForExternals(Session session, ZoneService service) {
    super(session);
    this.service = service;
  }

  @Override
  public void add(ZoneBean bean) {
    // Gson output is parsed back into a JSONObject so it nests as an object inside the body rather
    // than as an escaped string.
    sendData(buildBodyObject(ZoneMessageType.Added.getId(), new JSONObject(MapToolJSPlugin.GSON.toJson(bean))));
  }

  @Override
  public void update(ZoneBean bean) {
    sendData(buildBodyObject(ZoneMessageType.Updated.getId(), new JSONObject(MapToolJSPlugin.GSON.toJson(bean))));
  }

  @Override
  public void add(List<ZoneBean> beans) {
    // A list serializes to a JSON array, so it is parsed as a JSONArray; parsing it as a
    // JSONObject would throw.
    JSONArray objects = new JSONArray(MapToolJSPlugin.GSON.toJson(beans));
    sendData(buildBodyObject(ZoneMessageType.AddedList.getId(), objects));
  }

  @Override
  public void update(List<ZoneBean> beans) {
    sendData(buildBodyObject(ZoneMessageType.UpdatedList.getId(), new JSONArray(MapToolJSPlugin.GSON.toJson(beans))));
  }

  @Override
  public void delete(Integer zoneId) {
    sendData(buildBodyObject(ZoneMessageType.Removed.getId(), zoneId));
  }

  @Override
  public void delete(List<Integer> ids) {
    sendData(buildBodyObject(ZoneMessageType.RemovedList.getId(), ids));
  }

  @Override
  public void deleteAll() {
  }

  @Override
  public void rewrite(List<ZoneBean> list) {
  }

  @Override
  public void resendAll() {
    // The blocking HTTP call runs inside executeAsync, so the caller's thread is not held up by
    // the network round trip.
    Runnable request =
        () -> {
          try {
            Call<ZoneService.ListZonesResponse> call = service.getZones();
            Response<ZoneService.ListZonesResponse> response = call.execute();
            // Any status other than 200 becomes an IOException, so it shares the single log path
            // with network failures; a null or empty zone list sends nothing.
            if (response.code() == 200) {
              if (response.body().getZones() != null && !response.body().getZones().isEmpty()) {
                this.add(response.body().getZones());
              }
            } else {
              throw new IOException(String.format("Response code not equal to 200. %d", response.code()));
            }
          } catch (IOException e) {
            logger.severe(String.format("Failed to get zones when trying to resend all zones. %s", e.getMessage()));
          }
        };

    executeAsync(request);
  }

  @Override
  protected void executeStop() {
  }

  @Override
  protected void executeStart() {
    resendAll();
  }

  /**
   * Produces {type: zones layer id, body: {type: zone message id, body: payload}}, which the
   * inherited send then wraps once more under the LayerUpdate message type.
   */
  private void sendData(JSONObject body) throws JSONException {
    JSONObject bodyObject = new JSONObject();
    bodyObject.put("type", LayerUpdateType.ZONES.getId());
    bodyObject.put("body", body);
    send(MessageType.LayerUpdate.getId(), bodyObject);
  }
}
