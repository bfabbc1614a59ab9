package norvivex.plugins.ofsV3.redmine.bean;

/**
 * Base of every body the Redmine proxy sends or receives (parsed and written with Gson).
 */
public abstract class RedmineAbstractModel {
}
