/*
 * Serializable holder of a config file id and two concurrent maps, buildings keyed by Integer id
 * and floors keyed by String id; both maps stay null until their setters are called.
 */
package norvivex.plugins.maptooljs.buildingsservice.model.entity;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The floor plans service's disk cache of one config file: its buildings and floors with their
 * images.
 */
public class LocalConfigEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String configFileId;
    /**
     * ConcurrentHashMap rejects null keys and null values, so a building or floor whose id is null
     * cannot be put in.
     */
    private ConcurrentHashMap<Integer, BuildingEntity> buildingList;
    /**
     * Set and returned by reference, so entries added through the getter change the cached object
     * directly.
     */
    private ConcurrentHashMap<String, FloorPlanEntity> floorPlanList;

    public void setConfigFileId(String configFileId) {
        this.configFileId = configFileId;
    }

    public ConcurrentHashMap<Integer, BuildingEntity> getBuildingList() {
        return buildingList;
    }

    public void setBuildingList(ConcurrentHashMap<Integer, BuildingEntity> buildingList) {
        this.buildingList = buildingList;
    }

    public ConcurrentHashMap<String, FloorPlanEntity> getFloorPlanList() {
        return floorPlanList;
    }

    public void setFloorPlanList(ConcurrentHashMap<String, FloorPlanEntity> floorPlanList) {
        this.floorPlanList = floorPlanList;
    }
}
