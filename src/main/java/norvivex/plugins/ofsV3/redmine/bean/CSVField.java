/*
 * Marks issue fields for CSV export and import. Runtime retention keeps the annotation readable by
 * reflection, where its name, column and mapping type are read.
 */
package norvivex.plugins.ofsV3.redmine.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A RedmineIssue field written to and read from the CSV file: its title, its column order and how a
 * name-only reference is mapped back to an id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CSVField {
    /**
     * The column title in the CSV header.
     */
    String name();

    /**
     * The zero-based position; RedmineIssue uses 0 to 10.
     */
    int column();

    CSVMapType type() default CSVMapType.NONE;

    /**
     * NONE, the default, asks for no mapping.
     */
    enum CSVMapType {NONE, TRACKER}
}
