/*
 * An immutable field and value pair that makes up one filter condition.
 */
package norvivex.plugins.ofsV3.redmine.bean;

/**
 * One filter of the issue list: the field name (as IssueFilterField gives it) and the value.
 */
public class IssueFilterObject {
    private final String field;
    private final String value;

    /**
     * Both parts are text whatever the field's type, e.g. ("status_id", "3").
     */
    public IssueFilterObject(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }
}
