/*
 * Declares the detailed map REST calls for Retrofit: list, create, update and delete by id. The
 * wrapper classes carry each bean under the detailed_map key, or the list under detailed_maps,
 * because the server's JSON nests them there.
 */
package norvivex.plugins.maptooljs.repository.restful.detailed_map;

import java.util.List;

import com.google.gson.annotations.SerializedName;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import norvivex.plugins_common.local_map.model.DetailedMap;

/**
 * Retrofit service of the detailed maps REST, on the pattern of the zones REST.
 */
public interface DetailedMapService {

    /**
     * The list arrives wrapped in an object under detailed_maps, which ListDetailedMapsResponse
     * unwraps.
     */
    @GET("api/detailed_maps")
    Call<ListDetailedMapsResponse> getDetailedMaps();

    @POST("api/detailed_maps")
    Call<CreateDetailedMapResponse> createDetailedMap(@Body CreateDetailedMapRequest request);

    /**
     * The id goes into the path, and the changed bean goes into the body wrapped under
     * detailed_map.
     */
    @PUT("api/detailed_maps/{id}")
    Call<UpdateDetailedMapResponse> updateDetailedMap(@Path("id") long id, @Body UpdateDetailedMapRequest request);

    @DELETE("api/detailed_maps/{id}")
    Call<Void> deleteDetailedMap(@Path("id") long id);

    /**
     * Gson fills the field by reflection; if the key is missing from the reply, getDetailedMaps
     * returns null rather than an empty list.
     */
    class ListDetailedMapsResponse {
        @SerializedName("detailed_maps")
        private List<DetailedMap> detailedMaps;

        public List<DetailedMap> getDetailedMaps() {
            return detailedMaps;
        }
    }

    /**
     * This request wrapper is only serialized and has no getter; SerializedName makes its JSON key
     * detailed_map.
     */
    class CreateDetailedMapRequest {
        @SerializedName("detailed_map")
        private final DetailedMap detailedMap;

        public CreateDetailedMapRequest(DetailedMap detailedMap) {
            this.detailedMap = detailedMap;
        }
    }

    /**
     * The server's reply carries the stored map under detailed_map, read back through
     * getDetailedMap.
     */
    class CreateDetailedMapResponse {
        @SerializedName("detailed_map")
        private DetailedMap detailedMap;

        public DetailedMap getDetailedMap() {
            return detailedMap;
        }
    }

    class UpdateDetailedMapRequest {
        @SerializedName("detailed_map")
        private final DetailedMap detailedMap;

        public UpdateDetailedMapRequest(DetailedMap detailedMap) {
            this.detailedMap = detailedMap;
        }
    }

    class UpdateDetailedMapResponse {
        @SerializedName("detailed_map")
        private DetailedMap detailedMap;

        public DetailedMap getDetailedMap() {
            return detailedMap;
        }
    }
}
