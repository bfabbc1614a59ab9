/*
 * Holds one filter condition in two forms at once: the code, operation and string values that
 * describe it for a query, and a predicate applied to a single item. The builders create one per
 * enabled filter view, and nothing is recomputed after construction.
 */
package norvivex.plugins.record.restriction;

import java.util.List;
import java.util.function.Predicate;

import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.operation.Operation;

/**
 * A condition of the record filters: the code and values the repositories turn into SQL, and the
 * test a live item must pass.
 */
public class RecordCondition<T> implements Condition<T> {

    private final String code;
    private final Operation operation;
    /**
     * Kept as passed in, not copied; the first entry doubles as the single value.
     */
    private final List<String> values;
    private final Predicate<T> test;

    public RecordCondition(String code, Operation operation, List<String> values, Predicate<T> test) {
        this.code = code;
        this.operation = operation;
        this.values = values;
        this.test = test;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public Operation getOperation() {
        return operation;
    }

    @Override
    public String getStringValue() {
        // Throws IndexOutOfBoundsException when the list is empty, so single-value operations need
        // at least one value.
        return values.get(0);
    }

    @Override
    public List<String> getStringValues() {
        return values;
    }

    @Override
    public boolean isValid(T item) {
        return test.test(item);
    }
}
