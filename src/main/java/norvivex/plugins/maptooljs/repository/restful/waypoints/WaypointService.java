/*
 * Declares the waypoint REST calls for Retrofit and converts client WaypointBean objects into
 * ServerWaypoint payloads. The request and response classes wrap those payloads under keys taken
 * from their field names: waypoints, waypoint and ids.
 */
package norvivex.plugins.maptooljs.repository.restful.waypoints;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import norvivex.plugins.maptooljs.bean.waypoint.WaypointBean;

/**
 * Retrofit service of the waypoints REST, on the pattern of the zones REST.
 */
public interface WaypointService {

    @POST("api/waypoints")
    Call<CreateWaypointsResponse> createWaypoint(@Body CreateWaypointsRequest request);

    @PUT("api/waypoints/{id}")
    Call<UpdateWaypointResponse> updateWaypoint(@Path("id") long id, @Body UpdateWaypointRequest request);

    @DELETE("api/waypoints/{id}")
    Call<Void> deleteWaypoint(@Path("id") long id);

    /**
     * Retrofit's DELETE annotation cannot carry a body, so the generic HTTP annotation with
     * hasBody set sends the id list in a DELETE request.
     */
    @HTTP(method = "DELETE", path = "api/waypoints", hasBody = true)
    Call<Void> deleteWaypoints(@Body DeleteWaypointsRequest request);

    /**
     * Removes every waypoint on the server in one request to the all path.
     */
    @DELETE("api/waypoints/all")
    Call<Void> deleteAll();

    /**
     * Copies the id, name, latitude, longitude and description across; the bean's getLat and
     * getLon feed latitude and longitude.
     */
    static ServerWaypoint convertToServerWaypoint(WaypointBean bean) {
        return new ServerWaypoint(bean.getId(), bean.getName(), bean.getLat(), bean.getLon(), bean.getDescription());
    }

    static List<ServerWaypoint> convertToServerWaypointBeans(List<WaypointBean> beans) {
        // Stream toList keeps the beans' order and returns an unmodifiable list.
        return beans.stream().map(WaypointService::convertToServerWaypoint).toList();
    }

    /**
     * These classes have no SerializedName, so Gson takes each JSON key from the field, and
     * renaming a field can change what the server receives.
     */
    class CreateWaypointsRequest {
        private final List<ServerWaypoint> waypoints;

        public CreateWaypointsRequest(List<ServerWaypoint> waypoints) {
            this.waypoints = waypoints;
        }
    }

    class CreateWaypointsResponse {
        private List<ServerWaypoint> waypoints;

        public List<ServerWaypoint> getWaypoints() {
            return waypoints;
        }
    }

    class UpdateWaypointRequest {
        private final ServerWaypoint waypoint;

        public UpdateWaypointRequest(ServerWaypoint waypoint) {
            this.waypoint = waypoint;
        }
    }

    class UpdateWaypointResponse {
        private ServerWaypoint waypoint;

        public ServerWaypoint getWaypoint() {
            return waypoint;
        }
    }

    class DeleteWaypointsRequest {
        private final List<Integer> ids;

        public DeleteWaypointsRequest(List<Integer> ids) {
            this.ids = ids;
        }
    }
}
