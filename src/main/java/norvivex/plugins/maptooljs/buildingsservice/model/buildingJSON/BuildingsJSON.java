/*
 * Root object of the config file as Gson maps it: a single buildings list, null when the key is
 * absent, with the getter and setter sharing one list reference.
 */
package norvivex.plugins.maptooljs.buildingsservice.model.buildingJSON;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The floor plans config file: {"buildings": [...]}.
 */
public class BuildingsJSON {
    @Expose
    @SerializedName("buildings")
    private List<BuildingJSON> buildings;

    public List<BuildingJSON> getBuildings() {
        return buildings;
    }

    public void setBuildings(List<BuildingJSON> buildings) {
        this.buildings = buildings;
    }
}
