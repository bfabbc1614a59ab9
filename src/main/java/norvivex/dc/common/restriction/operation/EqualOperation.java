/*
 * Supplies the "=" operator code; CountCondition uses it.
 */
package norvivex.dc.common.restriction.operation;

public class EqualOperation implements Operation {

    @Override
    public String getCode() {
        return "=";
    }
}
