/*
 * Describes the beacon endpoints: list, upload and delete, each with its JSON body wrapped in an
 * object.
 */
package norvivex.plugins.indoor.beacon.request;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;

import norvivex.plugins.indoor.beacon.model.FixedBeaconDto;

/**
 * Retrofit service of the server's fixed beacons.
 */
public interface FixedBeaconService {

    @GET("api/indoor/beacons")
    Call<Beacons> getBeacons();

    @POST("api/indoor/beacons")
    Call<Beacons> uploadBeacons(@Body Beacons beacons);

    @HTTP(method = "DELETE", path = "api/indoor/beacons", hasBody = true)
    Call<Void> deleteBeacons(@Body Ids ids);

    /**
     * Wraps the list so the JSON has a "beacons" field instead of a bare array.
     */
    class Beacons {
        private List<FixedBeaconDto> beacons;

        public Beacons(List<FixedBeaconDto> beacons) {
            this.beacons = beacons;
        }

        public List<FixedBeaconDto> getBeacons() {
            return beacons;
        }
    }

    /**
     * Sent only as a request body, so it needs no getter.
     */
    class Ids {
        private final List<Integer> ids;

        public Ids(List<Integer> ids) {
            this.ids = ids;
        }
    }
}
