/*
 * A Redmine reference made of an id and a name.
 */
package norvivex.plugins.ofsV3.redmine.bean;

/**
 * A Redmine reference: {"id": 5, "name": "Bug"}.
 */
public class IdName {
    private Long id;
    private String name;

    /**
     * The empty form, whose fields Gson fills.
     */
    public IdName() {
    }

    public IdName(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // A null name shows as empty text, never as "null".
        return name != null ? name : "";
    }
}
