/*
 * Wraps a single user, as an id-name pair, in the common model's answer shape.
 */
package norvivex.plugins.ofsV3.redmine.bean;

public class RedmineUserSingle extends RedmineAbstractModel {
    private IdName user;
}
