/*
 * Builds the count and time-range conditions shared by the audio, position and message filters,
 * reading the values from their condition views. Each view must be of the matching subclass, since
 * it is cast without a check.
 */
package norvivex.plugins.record.restriction;

import java.util.List;
import java.util.function.ToLongFunction;

import norvivex.dc.common.TimeUtils;
import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.condition.CountCondition;
import norvivex.dc.common.restriction.operation.BetweenOperation;
import norvivex.dc.common.restriction.operation.EqualOperation;
import norvivex.dc.component.restrictions.AbstractConditionView;
import norvivex.dc.component.restrictions.CountConditionView;
import norvivex.dc.component.restrictions.DateTimeConditionView;

/**
 * The conditions every history filter builds the same way: the count and the time range.
 */
public final class RecordConditions {

    private RecordConditions() {
    }

    public static <T> Condition<T> count(AbstractConditionView view) {
        // A view that is not a CountConditionView raises ClassCastException here.
        return new CountCondition<>(((CountConditionView) view).getCount());
    }

    /**
     * From and to as RFC 3339 times under the code "startTimestamp"; a live item matches when its
     * time is within, so an inverted range matches nothing.
     */
    public static <T> Condition<T> dateTime(AbstractConditionView view, ToLongFunction<T> time) {
        DateTimeConditionView dateTime = (DateTimeConditionView) view;
        long from = dateTime.getFrom();
        // A single time matches at whole-second precision because both sides are divided by 1000:
        // items at 12:00:00.250 and 12:00:00.900 both match a from of 12:00:00.000.
        if (!dateTime.isRange()) {
            return new RecordCondition<>("startTimestamp", new EqualOperation(), List.of(TimeUtils.toRfcString(from)),
                    item -> time.applyAsLong(item) / 1000 == from / 1000);
        }
        long to = dateTime.getTo();
        return new RecordCondition<>("startTimestamp", new BetweenOperation(),
                List.of(TimeUtils.toRfcString(from), TimeUtils.toRfcString(to)),
                item -> time.applyAsLong(item) >= from / 1000 * 1000 && time.applyAsLong(item) <= to);
    }
}
