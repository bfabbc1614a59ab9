/*
 * Checks one item against a list of conditions and joins their results with AND or OR; the
 * page-size count condition is left out.
 */
package norvivex.dc.common.restriction;

import java.util.ArrayList;
import java.util.List;

import norvivex.dc.common.restriction.condition.Condition;

public class DefaultRestriction<T> implements Restriction<T> {

    private final List<Condition<T>> conditions;
    private final LogicType logicType;

    public DefaultRestriction(List<Condition<T>> conditions, LogicType logicType) {
        // The list is copied, so later changes to the caller's list leave this restriction
        // unchanged.
        this.conditions = new ArrayList<>(conditions);
        this.logicType = logicType;
    }

    @Override
    public List<Condition<T>> getConditions() {
        return conditions;
    }

    @Override
    public LogicType getLogicType() {
        return logicType;
    }

    /**
     * The count condition only limits the page size, so it takes no part here. Without any other
     * condition every item is valid.
     */
    @Override
    public boolean isValid(T item) {
        boolean hasFilter = false;
        for (Condition<T> condition : conditions) {
            if (RestrictionUtil.isCountCondition(condition)) {
                continue;
            }
            hasFilter = true;
            // Stops early: OR stops at the first match and AND at the first failure.
            boolean valid = condition.isValid(item);
            if (logicType == LogicType.OR && valid) {
                return true;
            }
            if (logicType == LogicType.AND && !valid) {
                return false;
            }
        }
        // Reached only when no condition decided early. With no filter the item passes; otherwise
        // AND passes because all conditions held, and OR fails because none held. A restriction
        // with only a count condition gives true.
        return !hasFilter || logicType == LogicType.AND;
    }
}
