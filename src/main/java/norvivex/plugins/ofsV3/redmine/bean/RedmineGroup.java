/*
 * A team as Redmine returns it; the member list is filled only when the group is read with its
 * users.
 */
package norvivex.plugins.ofsV3.redmine.bean;

/**
 * A Redmine group (a team): id, name and, when read with its users, the members.
 */
public class RedmineGroup {
    private Long id;
    private String name;
    /**
     * Null unless the group was read with its members.
     */
    private IdName[] users;

    public RedmineGroup(Long id, String name) {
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

    public void setName(String name) {
        this.name = name;
    }

    public IdName[] getUsers() {
        return users;
    }

    @Override
    public String toString() {
        // The name is the display text, e.g. in a team list.
        return name;
    }
}
