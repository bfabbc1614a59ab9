/*
 * One filter rule of a restriction: a code that names what is filtered, an operation, its value or
 * values as strings for the server, and a local test on an item.
 */
package norvivex.dc.common.restriction.condition;

import java.util.List;

import norvivex.dc.common.restriction.operation.Operation;

public interface Condition<T> {

    String getCode();

    Operation getOperation();

    String getStringValue();

    /**
     * Conditions with several values (for example a BETWEEN range) return them here; single-value
     * conditions keep the default null.
     */
    default List<String> getStringValues() {
        return null;
    }

    boolean isValid(T item);
}
