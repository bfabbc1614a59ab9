/*
 * Marks issue fields the list can be filtered by; runtime retention keeps name() readable by
 * reflection.
 */
package norvivex.plugins.ofsV3.redmine.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A RedmineIssue field the issue list can be filtered by; name() is the filter's field name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IssueFilterField {
    /**
     * E.g. RedmineIssue.status carries "status_id" and subject carries "subject".
     */
    String name();
}
