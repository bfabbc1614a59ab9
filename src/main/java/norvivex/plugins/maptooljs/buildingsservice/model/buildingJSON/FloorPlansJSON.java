/*
 * Serves both as a floor entry of the config file and as a floor edit from the map tool, read and
 * written by Gson through its @Expose fields. assignFromFloorPlans refills it from a stored
 * FloorPlanEntity, while setFileId and setImageBase64 let a caller change the image reference or
 * the image data.
 */
package norvivex.plugins.maptooljs.buildingsservice.model.buildingJSON;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import norvivex.plugins.maptooljs.buildingsservice.model.entity.FloorPlanEntity;

/**
 * A floor plan of the config: its id, building, name, floor number, image file id and the GPS
 * positions [lat, lon] of the image's corners (left top, right top, right bottom, left bottom). An
 * edit from the map tool may carry a new image (image_base64) and ask for the floor's beacons to be
 * reset.
 */
public class FloorPlansJSON {
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("building_id")
    private Integer buildingId;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("floor")
    private Integer floor;
    @Expose
    @SerializedName("file_id")
    private String fileId;
    @Expose
    @SerializedName("coordinates")
    private List<List<Double>> coordinates;
    @Expose
    @SerializedName("reset")
    private Boolean reset;
    @Expose
    @SerializedName("image_base64")
    private String imageBase64;

    /**
     * Copies the config values but leaves reset and imageBase64 as they were; coordinates becomes
     * the entity's own list, not a copy, so later edits to one show in the other.
     */
    public void assignFromFloorPlans(FloorPlanEntity floor) {
        id = floor.getFloorPlanId();
        buildingId = floor.getBuildingId();
        name = floor.getName();
        this.floor = floor.getFloor();
        fileId = floor.getFileId();
        coordinates = floor.getCoordinates();
    }

    public String getId() {
        return id;
    }

    public Integer getBuildingId() {
        return buildingId;
    }

    public String getName() {
        return name;
    }

    public Integer getFloor() {
        return floor;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public List<List<Double>> getCoordinates() {
        return coordinates;
    }

    public Boolean getReset() {
        return reset;
    }

    public String getImageBase64() {
        return imageBase64;
    }

    public void setImageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }
}
