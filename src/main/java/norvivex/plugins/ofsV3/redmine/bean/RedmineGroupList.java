/*
 * The wrapper of a group list answer, {"groups": [...]}; getGroups returns null when the key is
 * absent.
 */
package norvivex.plugins.ofsV3.redmine.bean;

public class RedmineGroupList extends RedmineAbstractModel {
    private RedmineGroup[] groups;

    public RedmineGroup[] getGroups() {
        return groups;
    }
}
