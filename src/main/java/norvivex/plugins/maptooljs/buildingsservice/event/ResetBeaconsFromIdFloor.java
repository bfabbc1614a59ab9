/*
 * Immutable event carrying only a floor id string, stored as given; it lists no beacons, so
 * receivers have the id alone to work from.
 */
package norvivex.plugins.maptooljs.buildingsservice.event;

/**
 * Posted on the event bus when a floor is removed or reset: its beacons no longer hold.
 */
public class ResetBeaconsFromIdFloor {
    private final String floorId;

    public ResetBeaconsFromIdFloor(String floorId) {
        this.floorId = floorId;
    }

    public String getFloorId() {
        return floorId;
    }
}
