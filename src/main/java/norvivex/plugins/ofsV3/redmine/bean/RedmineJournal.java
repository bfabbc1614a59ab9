/*
 * Holds one journal entry of an issue: the author as an id-name pair, the note text, the time and
 * the property changes. There is no constructor or setter, so only reflection can fill the fields,
 * as Gson does by exact field name; that is why the names keep their snake_case form.
 */
package norvivex.plugins.ofsV3.redmine.bean;

import java.util.Date;

/**
 * One change of an issue: who, when, the notes and the changed properties.
 */
public class RedmineJournal {
    private Long id;
    private IdName user;
    private String notes;
    private Date created_on;
    private JournalDetail[] details;

    public IdName getUser() {
        return user;
    }

    public String getNotes() {
        return notes;
    }

    public Date getCreatedOn() {
        return created_on;
    }

    public JournalDetail[] getDetails() {
        return details;
    }

    /**
     * A changed property keeps both its old and its new value as plain text, whatever the
     * property's type.
     */
    public static class JournalDetail {
        private String property;
        private String name;
        private String old_value;
        private String new_value;

        public String getProperty() {
            return property;
        }

        public String getName() {
            return name;
        }

        public String getOldValue() {
            return old_value;
        }

        public String getNewValue() {
            return new_value;
        }
    }
}
