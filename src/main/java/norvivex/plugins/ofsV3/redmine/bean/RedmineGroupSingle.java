/*
 * Wraps one group as {"group": {...}}, either built around a group to send or read back through
 * getRedmineGroup.
 */
package norvivex.plugins.ofsV3.redmine.bean;

public class RedmineGroupSingle extends RedmineAbstractModel {
    private RedmineGroup group;

    public RedmineGroupSingle(RedmineGroup group) {
        this.group = group;
    }

    public RedmineGroup getRedmineGroup() {
        return group;
    }
}
