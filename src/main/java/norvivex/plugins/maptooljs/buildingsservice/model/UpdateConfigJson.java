/*
 * Filled by Gson from the map tool's edit request; there are no setters, and any list the request
 * omits stays null. Each need method returns true only for a non-null, non-empty list, so callers
 * can test it before using the matching getter, which may otherwise return null.
 */
package norvivex.plugins.maptooljs.buildingsservice.model;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import norvivex.plugins.maptooljs.buildingsservice.model.buildingJSON.BuildingJSON;
import norvivex.plugins.maptooljs.buildingsservice.model.buildingJSON.FloorPlansJSON;

/**
 * An edit of the floor plans from the map tool: the buildings and floors deleted (by id) and those
 * added or changed.
 */
public class UpdateConfigJson {
    @Expose
    @SerializedName("buildings_deleting")
    private List<Integer> buildingsDeleting;
    /**
     * Floor plans are deleted by string id while buildings use Integer ids, the same key types as
     * the two maps in the disk cache.
     */
    @Expose
    @SerializedName("floor_plans_deleting")
    private List<String> floorPlansDeleting;
    @Expose
    @SerializedName("buildings_update")
    private List<BuildingJSON> buildingsUpdate;
    @Expose
    @SerializedName("floors_update")
    private List<FloorPlansJSON> floorsUpdate;

    /**
     * Example: a request with "buildings_deleting": [] yields an empty list and false here, the
     * same result as when the key is missing.
     */
    public boolean needDeletingBuildings() {
        return buildingsDeleting != null && !buildingsDeleting.isEmpty();
    }

    public List<Integer> getBuildingsDeleting() {
        return buildingsDeleting;
    }

    public boolean needDeletingFloorPlans() {
        return floorPlansDeleting != null && !floorPlansDeleting.isEmpty();
    }

    public List<String> getFloorPlansDeleting() {
        return floorPlansDeleting;
    }

    public boolean needUpdateBuildings() {
        return buildingsUpdate != null && !buildingsUpdate.isEmpty();
    }

    public List<BuildingJSON> getBuildingsUpdate() {
        return buildingsUpdate;
    }

    public boolean needUpdateFloorPlans() {
        return floorsUpdate != null && !floorsUpdate.isEmpty();
    }

    public List<FloorPlansJSON> getFloorsUpdate() {
        return floorsUpdate;
    }
}
