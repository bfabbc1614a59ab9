/*
 * One building entry as Gson reads and writes it, with its floors nested inside; the getters and
 * setters do no copying, so the list returned is the one stored.
 */
package norvivex.plugins.maptooljs.buildingsservice.model.buildingJSON;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A building of the floor plans config: {"building_id", "building_name", "floor_plans": [...]}.
 */
public class BuildingJSON {
    @Expose
    @SerializedName("building_id")
    private Integer buildingId;
    @Expose
    @SerializedName("building_name")
    private String buildingName;
    @Expose
    @SerializedName("floor_plans")
    private List<FloorPlansJSON> floorPlans;

    public Integer getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(Integer buildingId) {
        this.buildingId = buildingId;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public List<FloorPlansJSON> getFloorPlans() {
        return floorPlans;
    }

    public void setFloorPlans(List<FloorPlansJSON> floorPlans) {
        this.floorPlans = floorPlans;
    }
}
