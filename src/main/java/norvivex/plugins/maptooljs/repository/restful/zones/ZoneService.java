/*
 * Declares the zone REST endpoints as a Retrofit interface, together with the request and response
 * holders sent and received as bodies. Paths are relative to the base URL of the Retrofit instance
 * that builds the implementation. Each method returns an unexecuted Call, which the caller runs
 * with execute() or enqueue(). The nested classes are implicitly static members of the interface,
 * and the body converter maps their fields to and from the wire format.
 */
package norvivex.plugins.maptooljs.repository.restful.zones;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import norvivex.plugins.maptooljs.bean.zone.PermittedEntity;
import norvivex.plugins.maptooljs.bean.zone.ZoneBean;

public interface ZoneService {
  @GET("api/zones")
  Call<ListZonesResponse> getZones();

  @GET("api/zones/{id}")
  Call<GetZoneResponse> getZone(@Path("id") long id);

  @POST("api/zones")
  Call<CreateZonesResponse> createZones(
      @Body CreateZonesRequest request);

  @PUT("api/zones/{id}")
  Call<UpdateZoneResponse> updateZone(
      @Path("id") long id,
      @Body UpdateZoneRequest request);
  
  /**
   * Uses the same path as create but with PUT, taking the whole list in one body and reusing the
   * single-zone response type.
   */
  @PUT("api/zones")
  Call<UpdateZoneResponse> updateZones(
    @Body UpdateZonesRequest request);

  /**
   * The id is an int here, while the other id paths take long.
   */
  @PUT("api/zones/{id}/permissions")
  Call<UpdateStatusResponse> updateZonePermissions(
          @Path("id") int zone_id,
          @Body UpdateZonePermissionsRequest request);

  @DELETE("api/zones/{id}")
  Call<Void> deleteZone(
      @Path("id") long id);

  @HTTP(method = "DELETE", path = "api/zones", hasBody = true)
  Call<Void> deleteZones(
    @Body DeleteZonesRequest request);

  @GET("api/zones/count")
  Call<ZoneCountResponse> getZoneCount();

  /**
   * Sends DELETE to the literal path api/zones/all; it is a separate method, not deleteZone called
   * with an id.
   */
  @DELETE("api/zones/all")
  Call<Void> deleteAll();

  class ListZonesResponse {
    private List<ZoneBean> zones;

    public List<ZoneBean> getZones() {
      return zones;
    }

    public void setZones(List<ZoneBean> zones) {
      this.zones = zones;
    }
  }

  class GetZoneResponse {
    private ZoneBean zone;

    public ZoneBean getZone() {
      return zone;
    }

    public void setZone(ZoneBean zone) {
      this.zone = zone;
    }
  }

  /**
   * Wraps even a single zone, since the create endpoint takes only a list; the constructor keeps
   * the caller's list by reference.
   */
  class CreateZonesRequest {
    private List<ZoneBean> zones;

    public CreateZonesRequest(List<ZoneBean> bean) {
      this.zones = bean;
    }

    public List<ZoneBean> getZones() {
      return zones;
    }

    public void setZones(List<ZoneBean> zones) {
      this.zones = zones;
    }
  }

  class CreateZonesResponse {
    private List<ZoneBean> zones;

    public List<ZoneBean> getZones() {
      return zones;
    }

    public void setZones(List<ZoneBean> zones) {
      this.zones = zones;
    }
  }

  class UpdateZoneRequest {
    private ZoneBean zone;

    public UpdateZoneRequest(ZoneBean bean) {
      zone = bean;
    }

    public ZoneBean getZone() {
      return zone;
    }

    public void setZone(ZoneBean zone) {
      this.zone = zone;
    }
  }

  class UpdateZonesRequest {
    private List<ZoneBean> zones;

    public UpdateZonesRequest(List<ZoneBean> bean) {
      this.zones = bean;
    }

    public List<ZoneBean> getZones() {
      return zones;
    }

    public void setZones(List<ZoneBean> zones) {
      this.zones = zones;
    }
  }

  /**
   * Has no getters or setters, so only a converter that reads fields directly can serialize it;
   * such a converter sends permitted_entities as the key.
   */
  class UpdateZonePermissionsRequest {
    private List<PermittedEntity> permitted_entities;

    public UpdateZonePermissionsRequest(List<PermittedEntity> bean) {
      this.permitted_entities = bean;
    }
  }

  class UpdateZoneResponse {
    private ZoneBean zone;

    public ZoneBean getZone() {
      return zone;
    }

    public void setZone(ZoneBean zone) {
      this.zone = zone;
    }
  }

  /**
   * Has no setters or constructor, so the converter must fill its fields reflectively; success
   * stays false when the reply omits it.
   */
  class UpdateStatusResponse {
    private boolean success;
    private String message;

    public boolean isSuccess() { return success; }

    public String getMessage() { return message; }
  }

  /**
   * Body for the bulk DELETE, carrying only the ids to remove.
   */
  class DeleteZonesRequest {
    private List<Integer> ids;

    public DeleteZonesRequest(List<Integer> ids) {
      this.ids = ids;
    }

    public List<Integer> getIds() {
      return ids;
    }

    public void setIds(List<Integer> ids) {
      this.ids = ids;
    }
  }

  /**
   * Holds the single number returned by getZoneCount.
   */
  class ZoneCountResponse {
    private int count;

    public int getCount() {
      return count;
    }

    public void setCount(int count) {
      this.count = count;
    }
  }
}
