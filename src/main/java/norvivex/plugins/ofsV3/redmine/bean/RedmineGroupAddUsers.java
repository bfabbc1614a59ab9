/*
 * The request body for adding members to a group.
 */
package norvivex.plugins.ofsV3.redmine.bean;

/**
 * Body of the request adding users to a group: {"user_ids": [..]}.
 */
public class RedmineGroupAddUsers extends RedmineAbstractModel {
    /**
     * Kept as given, not copied; e.g. [3, 8] is written as {"user_ids":[3,8]}.
     */
    private Long[] user_ids;

    public RedmineGroupAddUsers(Long[] userIds) {
        this.user_ids = userIds;
    }
}
