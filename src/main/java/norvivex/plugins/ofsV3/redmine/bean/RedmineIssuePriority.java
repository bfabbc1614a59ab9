/*
 * A priority entry with id and name; the nested list type wraps the issue_priorities answer.
 */
package norvivex.plugins.ofsV3.redmine.bean;

/**
 * A Redmine issue_prioritie entry: id and name.
 */
public class RedmineIssuePriority {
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
        // The name is the display text, e.g. in a priority choice.
        return name;
    }

    /**
     * The wrapper of {"issue_priorities": [...]}; it is null when the key is absent.
     */
    public static class RedmineIssuePriorityList extends RedmineAbstractModel {
        private RedmineIssuePriority[] issue_priorities;

        public RedmineIssuePriority[] getIssuePriorities() {
            return issue_priorities;
        }
    }
}
