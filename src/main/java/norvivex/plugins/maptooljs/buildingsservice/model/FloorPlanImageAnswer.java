/*
 * Immutable answer written to JSON by Gson: the fields carry @Expose, so a Gson that excludes
 * fields without that annotation still writes them, and @SerializedName sets the snake_case keys,
 * with floorPlanId sent as id. There are no getters, so the values are read only through
 * serialization.
 */
package norvivex.plugins.maptooljs.buildingsservice.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A floor image for the map tool: its file id, the image in base64, its building and floor.
 */
public class FloorPlanImageAnswer {
    @Expose
    @SerializedName("file_id")
    private final String fileId;
    @Expose
    @SerializedName("image_base64")
    private final String imageBase64;
    @Expose
    @SerializedName("building_id")
    private final Integer buildingId;
    @Expose
    @SerializedName("id")
    private final String floorPlanId;

    public FloorPlanImageAnswer(String fileId, String imageBase64, Integer buildingId, String floorPlanId) {
        this.fileId = fileId;
        this.imageBase64 = imageBase64;
        this.buildingId = buildingId;
        this.floorPlanId = floorPlanId;
    }
}
