/*
 * Building id and name copied from a BuildingJSON into final fields at construction; Serializable
 * for the disk cache, and it does not keep the nested floor list.
 */
package norvivex.plugins.maptooljs.buildingsservice.model.entity;

import java.io.Serializable;

import norvivex.plugins.maptooljs.buildingsservice.model.buildingJSON.BuildingJSON;

/**
 * A building as kept (and cached on disk) by the floor plans service.
 */
public class BuildingEntity implements Serializable {
    /**
     * Java serialization checks this value when reading a cached copy, and a mismatch throws
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private final Integer buildingId;
    private final String buildingName;

    public BuildingEntity(BuildingJSON building) {
        buildingId = building.getBuildingId();
        buildingName = building.getBuildingName();
    }

    public Integer getBuildingId() {
        return buildingId;
    }

    public String getBuildingName() {
        return buildingName;
    }
}
