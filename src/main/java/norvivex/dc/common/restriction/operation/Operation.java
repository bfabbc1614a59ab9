/*
 * Names the comparison of a condition by a code, which RestrictionUtil writes into each filter's
 * "operation" field.
 */
package norvivex.dc.common.restriction.operation;

/**
 * A comparison of a condition; the code is the SQL operator, for example "=".
 */
public interface Operation {

    String getCode();
}
