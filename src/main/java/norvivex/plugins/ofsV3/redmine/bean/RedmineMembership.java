/*
 * Holds a membership's project with a user slot and a group slot as id-name pairs, plus a list
 * wrapper built on the common model.
 */
package norvivex.plugins.ofsV3.redmine.bean;

/**
 * A project membership: the user or group and the project.
 */
public class RedmineMembership {
    private Long id;
    private IdName project;
    private IdName user;
    private IdName group;

    public static class RedmineMembershipList extends RedmineAbstractModel {
        private RedmineMembership[] memberships;
    }
}
