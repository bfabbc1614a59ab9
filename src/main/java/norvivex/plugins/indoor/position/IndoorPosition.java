/*
 * One user's position inside a building, filled from JSON, with getters that give 0 for a missing
 * floor-plan point.
 */
package norvivex.plugins.indoor.position;

/**
 * Where a user is inside a building: floor (level), location (building), the normalized point on
 * the floor plan and, when the indoor system knows it, the matching GPS point. Serialised as JSON.
 */
public class IndoorPosition {

    private Long id;
    /**
     * Primitive, so a missing value reads as 0, which the indoor plugin treats as no user and
     * drops.
     */
    private long userId;
    /**
     * Boxed so a missing floor or building stays null and cannot be mistaken for id 0.
     */
    private Long indoorLevelId;
    private Long indoorLocationId;
    private NormalizedCoordinates normalizedCoordinates;
    private GpsCoordinates gpsCoordinates;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Long getIndoorLevelId() {
        return indoorLevelId;
    }

    public void setIndoorLevelId(Long indoorLevelId) {
        this.indoorLevelId = indoorLevelId;
    }

    public Long getIndoorLocationId() {
        return indoorLocationId;
    }

    public void setIndoorLocationId(Long indoorLocationId) {
        this.indoorLocationId = indoorLocationId;
    }

    public void setNormalizedCoordinates(NormalizedCoordinates normalizedCoordinates) {
        this.normalizedCoordinates = normalizedCoordinates;
    }

    /**
     * Normalized x on the floor plan; 0 without coordinates.
     */
    public double getX() {
        return normalizedCoordinates != null ? normalizedCoordinates.getX() : 0;
    }

    /**
     * Same fallback as getX: 0 when no coordinates are present.
     */
    public double getY() {
        return normalizedCoordinates != null ? normalizedCoordinates.getY() : 0;
    }

    /**
     * Null when the JSON has no GPS point.
     */
    public GpsCoordinates getGpsCoordinates() {
        return gpsCoordinates;
    }
}
