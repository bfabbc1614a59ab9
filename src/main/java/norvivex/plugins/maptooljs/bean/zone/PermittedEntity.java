/*
 * Pairs a type string with an integer id; the no-argument constructor leaves type null and id 0,
 * and no setters exist to change them afterwards.
 */
package norvivex.plugins.maptooljs.bean.zone;

/**
 * A user or channel a zone is permitted to: type "user" or "channel" and its id.
 */
public class PermittedEntity {

    private String type;
    private int id;

    public PermittedEntity() {
    }

    public PermittedEntity(String type, int id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public int getId() {
        return id;
    }
}
