/*
 * Copies a floor's config values from a FloorPlansJSON into final fields and adds mutable state
 * filled in later: the image bytes, a download state string and calibration metadata. The building
 * id is passed in separately rather than read from the JSON's own building_id, so a floor nested
 * under a building can take that building's id. Because the class is Serializable, every field,
 * including the image bytes, goes into the disk cache, and a non-null calibration object must
 * itself be serializable or writing fails.
 */
package norvivex.plugins.maptooljs.buildingsservice.model.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import norvivex.plugins.maptooljs.buildingsservice.model.buildingJSON.FloorPlansJSON;
import norvivex.plugins_common.local_map.calibration.model.GpsCalibrationMetaDataFixedB;

/**
 * A floor plan as kept (and cached on disk) by the floor plans service: the config's values, the
 * downloaded image, its download state ("ready", "error" or null) and its calibration.
 */
public class FloorPlanEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String floorPlanId;
    private final Integer buildingId;
    private final String name;
    private final Integer floor;
    private final String fileId;
    private final ArrayList<List<Double>> coordinates;
    private byte[] imageBytes;
    private String downloadState;
    private GpsCalibrationMetaDataFixedB calibrationMetadata;

    public FloorPlanEntity(FloorPlansJSON floorPlan, Integer buildingId) {
        floorPlanId = floorPlan.getId();
        this.buildingId = buildingId;
        name = floorPlan.getName();
        floor = floorPlan.getFloor();
        fileId = floorPlan.getFileId();
        // A deep copy: each corner becomes a new ArrayList, so later changes to the JSON's lists
        // do not reach this entity; a null list gives an empty one, never null.
        coordinates = new ArrayList<>();
        if (floorPlan.getCoordinates() != null) {
            floorPlan.getCoordinates().forEach(corner -> coordinates.add(new ArrayList<>(corner)));
        }
    }

    public String getFloorPlanId() {
        return floorPlanId;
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

    /**
     * Returns the internal list itself, so callers can change the stored corners.
     */
    public List<List<Double>> getCoordinates() {
        return coordinates;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    public String getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(String downloadState) {
        this.downloadState = downloadState;
    }

    public GpsCalibrationMetaDataFixedB getCalibrationMetadata() {
        return calibrationMetadata;
    }

    public void setCalibrationMetadata(GpsCalibrationMetaDataFixedB calibrationMetadata) {
        this.calibrationMetadata = calibrationMetadata;
    }
}
