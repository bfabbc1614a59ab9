/*
 * Condition on position history by participant user id. It keeps its code, value and equality
 * operation in a wrapped IntegerCondition and reports them through getCode, getStringValue and
 * getOperation. Its isValid check returns true for every entry.
 */
package norvivex.plugins.record.view.list_positions.restriction;

import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.condition.IntegerCondition;
import norvivex.dc.common.restriction.operation.EqualOperation;
import norvivex.dc.common.restriction.operation.Operation;
import norvivex.plugins.record.datastorage.positions.PositionHistory;

public class ParticipantUserIdCondition implements Condition<PositionHistory>
{
    public static final String CODE = "participant_user_id";

    /**
     * Holds the value and operation; getStringValue and getOperation delegate to it.
     */
    private final IntegerCondition integerCondition = new IntegerCondition();


    public ParticipantUserIdCondition(Integer value)
    {
        this.integerCondition.setCode(CODE);
        this.integerCondition.setValue(value);
        this.integerCondition.setOperation(new EqualOperation());
    }


    @Override
    public boolean isValid(PositionHistory positionHistory)
    {
        // Every position history is accepted
        return true;
    }


    @Override
    public String getCode()
    {
        return CODE;
    }


    @Override
    public String getStringValue()
    {
        return this.integerCondition.getStringValue();
    }


    @Override
    public Operation getOperation()
    {
        return this.integerCondition.getOperation();
    }
}
