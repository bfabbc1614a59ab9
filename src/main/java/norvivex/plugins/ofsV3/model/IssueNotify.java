/*
 * Data of an issue event: a list of issue ids and a list of changed fields, each a name with a
 * value as text.
 */
package norvivex.plugins.ofsV3.model;

import java.util.List;

/**
 * Data of an issue event: the issue ids and the changed fields to tell the user about.
 */
public class IssueNotify {
    /**
     * One event may cover several ids. Neither list has a setter here, and either may be null.
     */
    private List<Long> id;
    private List<NotifyField> notifyFields;

    public List<Long> getId() {
        return id;
    }

    public List<NotifyField> getNotifyFields() {
        return notifyFields;
    }

    /**
     * One changed field: its name and its value, both as text.
     */
    public static class NotifyField {
        private String fieldName;
        private String value;

        public String getFieldName() {
            return fieldName;
        }

        public String getValue() {
            return value;
        }
    }
}
