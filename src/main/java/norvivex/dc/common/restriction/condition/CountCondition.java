/*
 * Carries the page size of a restriction under the count code, as a condition that accepts every
 * item.
 */
package norvivex.dc.common.restriction.condition;

import norvivex.dc.common.restriction.RestrictionUtil;
import norvivex.dc.common.restriction.operation.EqualOperation;
import norvivex.dc.common.restriction.operation.Operation;

/**
 * The maximum number of items to fetch. It filters nothing.
 */
public class CountCondition<T> implements Condition<T> {

    private static final Operation OPERATION = new EqualOperation();

    private final int count;

    public CountCondition(int count) {
        this.count = count;
    }

    @Override
    public String getCode() {
        return RestrictionUtil.COUNT_CODE;
    }

    @Override
    public Operation getOperation() {
        return OPERATION;
    }

    @Override
    public String getStringValue() {
        // The count as text: 25 gives "25", which RestrictionUtil.getPerPageValue parses back as
        // the page size.
        return String.valueOf(count);
    }

    @Override
    public boolean isValid(T item) {
        // Always true, so this condition filters nothing even where it is not skipped.
        return true;
    }
}
