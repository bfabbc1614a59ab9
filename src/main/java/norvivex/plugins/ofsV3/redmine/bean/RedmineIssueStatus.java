/*
 * A status entry with id and name; the nested list type wraps the issue_statuses answer.
 */
package norvivex.plugins.ofsV3.redmine.bean;

/**
 * A Redmine issue_statuse entry: id and name.
 */
public class RedmineIssueStatus {
    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // The name is the display text, e.g. in a status choice.
        return name;
    }

    /**
     * The wrapper of {"issue_statuses": [...]}; it is null when the key is absent.
     */
    public static class RedmineIssueStatuses extends RedmineAbstractModel {
        private RedmineIssueStatus[] issue_statuses;

        public RedmineIssueStatus[] getIssueStatuses() {
            return issue_statuses;
        }
    }
}
