/*
 * Supplies the "BETWEEN" operator code used for range conditions.
 */
package norvivex.dc.common.restriction.operation;

/**
 * A range: the condition carries the lower and the upper bound as its two values.
 */
public class BetweenOperation implements Operation {

    @Override
    public String getCode() {
        return "BETWEEN";
    }
}
