/*
 * Builds the message filter from a map of condition types to their views, creating one condition
 * per entry in the map's iteration order. Each condition carries a code for the repository query
 * and a predicate for checking messages one by one. An empty map gives an AND restriction with no
 * conditions.
 */
package norvivex.plugins.record.view.list_messages.restriction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import norvivex.dc.common.restriction.DefaultRestriction;
import norvivex.dc.common.restriction.LogicType;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.operation.EqualOperation;
import norvivex.dc.component.restrictions.AbstractConditionView;
import norvivex.dc.component.restrictions.ChannelIdConditionView;
import norvivex.dc.component.restrictions.StringConditionView;
import norvivex.dc.component.restrictions.UserIdConditionView;
import norvivex.plugins.record.datastorage.messages.MessageHistory;
import norvivex.plugins.record.restriction.ConditionType;
import norvivex.plugins.record.restriction.RecordCondition;
import norvivex.plugins.record.restriction.RecordConditions;

/**
 * Turns the enabled condition views of the message filter into one AND restriction, with the codes
 * MessageHistoryRepository reads.
 */
public final class MessageRestrictionBuilder {

    private MessageRestrictionBuilder() {
    }

    public static Restriction<MessageHistory> buildRestriction(Map<ConditionType, AbstractConditionView> conditionViews) {
        List<Condition<MessageHistory>> conditions = new ArrayList<>();
        conditionViews.forEach((type, view) -> {
            switch (type) {
                case COUNT -> conditions.add(RecordConditions.count(view));
                case PARTICIPANT_USER_ID -> {
                    // The view is cast to the class its type implies; a mismatch raises
                    // ClassCastException.
                    int userId = ((UserIdConditionView) view).getUserId();
                    conditions.add(new RecordCondition<>("participant_user_id", new EqualOperation(), List.of(String.valueOf(userId)),
                            m -> m.getSource() == userId || (m.getTargetType() == 0 && m.getTarget() == userId)));
                }
                case CHANNEL_ID -> {
                    int channelId = ((ChannelIdConditionView) view).getChannelId();
                    conditions.add(new RecordCondition<>("toChannelId", new EqualOperation(), List.of(String.valueOf(channelId)),
                            m -> m.getTargetType() != 0 && m.getTarget() == channelId));
                }
                case DATE_TIME -> conditions.add(RecordConditions.dateTime(view, MessageHistory::getDate));
                case MESSAGE -> {
                    String text = ((StringConditionView<?>) view).getText();
                    conditions.add(new RecordCondition<>("message", new EqualOperation(), List.of(text),
                            m -> Objects.toString(m.getMessage(), "").contains(text)));
                }
            }
        });
        return new DefaultRestriction<>(conditions, LogicType.AND);
    }
}
