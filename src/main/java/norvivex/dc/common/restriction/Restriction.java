/*
 * Common form of a restriction: RestrictionUtil reads its conditions and logic type, and isValid
 * applies the same conditions to a single item.
 */
package norvivex.dc.common.restriction;

import java.util.List;

import norvivex.dc.common.restriction.condition.Condition;

/**
 * A set of conditions joined by one logic type. It filters items locally through isValid and is
 * sent to the server as JSON by {@link RestrictionUtil}.
 */
public interface Restriction<T> {

    List<Condition<T>> getConditions();

    LogicType getLogicType();

    boolean isValid(T item);
}
