/*
 * Holds a role's id and name, with a list wrapper for the roles answer. toString returns the bare
 * name, so a control that shows the object itself displays the role's name.
 */
package norvivex.plugins.ofsV3.redmine.bean;

/**
 * A Redmine role entry: id and name.
 */
public class RedmineRole {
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
        return name;
    }

    public static class RedmineRoleList extends RedmineAbstractModel {
        private RedmineRole[] roles;

        public RedmineRole[] getRoles() {
            return roles;
        }
    }
}
