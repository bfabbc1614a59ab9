/*
 * One type serves both as a custom field's definition and as its value on an issue. The nested
 * list type wraps the definitions read from the server.
 */
package norvivex.plugins.ofsV3.redmine.bean;

/**
 * A custom field: its definition (name, trackers, server id) or its value on an issue (id, value).
 */
public class RedmineCustomField {
    private Long id;
    private String name;
    private String value;
    /**
     * A primitive, so it is 0 when absent.
     */
    private int server_id;
    /**
     * Null when absent.
     */
    private IdName[] trackers;

    public RedmineCustomField() {
    }

    /**
     * The value-only form, e.g. (7, "high"); name and trackers stay null.
     */
    public RedmineCustomField(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getServerId() {
        return server_id;
    }

    public IdName[] getTrackers() {
        return trackers;
    }

    @Override
    public String toString() {
        // The name only, so a value-only instance gives null.
        return name;
    }

    /**
     * The wrapper of {"custom_fields": [...]}.
     */
    public static class RedmineCustomFieldList extends RedmineAbstractModel {
        private RedmineCustomField[] custom_fields;

        public RedmineCustomField[] getCustomFields() {
            return custom_fields;
        }
    }
}
