/*
 * Builds the position filter from a map of condition types to their views, creating one condition
 * per entry in the map's iteration order. Count and time range come from the shared helpers, and
 * the participant condition is a ParticipantUserIdCondition built from the view's user id.
 */
package norvivex.plugins.record.view.list_positions.restriction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import norvivex.dc.common.restriction.DefaultRestriction;
import norvivex.dc.common.restriction.LogicType;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.component.restrictions.AbstractConditionView;
import norvivex.dc.component.restrictions.UserIdConditionView;
import norvivex.plugins.record.datastorage.positions.PositionHistory;
import norvivex.plugins.record.restriction.ConditionType;
import norvivex.plugins.record.restriction.RecordConditions;

/**
 * Turns the enabled condition views of the position filter into one AND restriction, with the
 * codes PositionHistoryRepository reads.
 */
public final class PositionRestrictionBuilder {

    private PositionRestrictionBuilder() {
    }

    public static Restriction<PositionHistory> buildRestriction(Map<ConditionType, AbstractConditionView> conditionViews) {
        List<Condition<PositionHistory>> conditions = new ArrayList<>();
        conditionViews.forEach((type, view) -> {
            switch (type) {
                case COUNT -> conditions.add(RecordConditions.count(view));
                // The view must be a UserIdConditionView, or the cast raises ClassCastException.
                case PARTICIPANT_USER_ID -> conditions.add(new ParticipantUserIdCondition(((UserIdConditionView) view).getUserId()));
                case DATE_TIME -> conditions.add(RecordConditions.dateTime(view, PositionHistory::getDate));
                // Channel and message entries add no condition; the position menu does not offer
                // them.
                default -> {
                }
            }
        });
        // With no entries the result is an AND restriction with no conditions.
        return new DefaultRestriction<>(conditions, LogicType.AND);
    }
}
