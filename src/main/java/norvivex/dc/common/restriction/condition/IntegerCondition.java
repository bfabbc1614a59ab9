/*
 * Matches items that are numbers against one integer; the code, value and operation are set
 * through setters after construction.
 */
package norvivex.dc.common.restriction.condition;

import java.util.Objects;

import norvivex.dc.common.restriction.operation.Operation;

/**
 * A condition on one integer value under a code; an item matches when it is that number.
 */
public class IntegerCondition implements Condition<Object> {

    private String code;
    private Integer value;
    private Operation operation;

    public void setCode(String code) {
        this.code = code;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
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
        // A value that was never set is sent as the text "null".
        return String.valueOf(value);
    }

    @Override
    public boolean isValid(Object item) {
        // Items that are not numbers never match. Other numbers are cut to int first, so 3.9
        // matches a value of 3, and when no value is set nothing matches.
        return item instanceof Number number && Objects.equals(number.intValue(), value);
    }
}
