/*
 * Numbers the kinds of payload a ZONES layer update can carry: single or list adds, updates and
 * removals, permissions, and a full rewrite, with a lookup from an id.
 */
package norvivex.plugins.maptooljs.externalcontrollers.data;

/**
 * What a ZONES layer update carries: one zone, a list of zones, a zone id or a list of ids.
 */
public enum ZoneMessageType {
    Added(1),
    Updated(2),
    AddedList(3),
    UpdatedList(4),
    Removed(5),
    RemovedList(6),
    /** A zone's permitted users and channels: {"id": zone, "permitted_entities": [...]}. */
    Permissions(7),
    /** A list that replaces all: the server's items are deleted, then the list is added. */
    Rewrite(8);

    private final int id;

    ZoneMessageType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Walks values() in declaration order and returns the first match, so every constant needs a
     * distinct id; an id outside 1 to 8 gives null.
     */
    public static ZoneMessageType byId(int id) {
        for (ZoneMessageType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
