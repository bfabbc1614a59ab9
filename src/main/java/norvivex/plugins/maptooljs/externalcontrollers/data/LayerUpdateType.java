/*
 * Maps each map layer to the numeric id used in LayerUpdate messages, with a linear lookup from an
 * id back to its constant.
 */
package norvivex.plugins.maptooljs.externalcontrollers.data;

/**
 * The map layer a LayerUpdate message is about.
 */
public enum LayerUpdateType {
    ZONES(1),
    WAYPOINTS(2),
    DETAILED_MAPS(3),
    FLOOR_PLANS(4);

    private final int id;

    LayerUpdateType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static LayerUpdateType byId(int id) {
        for (LayerUpdateType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        // An unknown id, such as 0 or 5, gives null, so callers must check the result before
        // switching on it.
        return null;
    }
}
