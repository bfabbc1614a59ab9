/*
 * How DefaultRestriction joins its conditions: all must hold, or any one is enough.
 */
package norvivex.dc.common.restriction;

public enum LogicType {
    AND,
    OR
}
