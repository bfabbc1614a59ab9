/*
 * Manages the audio sample filter panel, where each condition type can appear at most once. The
 * map of added views is the shared state: the count view is put in by the constructor, the add
 * action puts one view per new type, and a view's remove action takes it out again. On apply,
 * every view in the map is checked, and the enabled ones are turned into conditions that are
 * joined with AND. The result goes to the consumer given through setOnApplyRestrictionAction,
 * which must be set before the panel's apply action first fires.
 */
package norvivex.plugins.record.view.restriction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.scene.Node;

import norvivex.Globals;
import norvivex.dc.common.restriction.DefaultRestriction;
import norvivex.dc.common.restriction.LogicType;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.operation.EqualOperation;
import norvivex.dc.component.restrictions.AbstractConditionView;
import norvivex.dc.component.restrictions.ChannelIdConditionView;
import norvivex.dc.component.restrictions.CountConditionView;
import norvivex.dc.component.restrictions.DateTimeConditionView;
import norvivex.dc.component.restrictions.UserIdConditionView;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.restriction.ConditionType;
import norvivex.plugins.record.restriction.RecordCondition;
import norvivex.plugins.record.restriction.RecordConditions;

/**
 * The filter panel of the audio samples, as the message and position ones: at most one view per
 * condition type, the count from the start, and on apply one AND restriction of the enabled
 * views with the codes AudioSampleInfoRepository reads.
 */
public class RestrictionViewController
{
    /**
     * Holds exactly the views now in the panel. The key guards against duplicates, and its removal
     * is what lets a type be added again.
     */
    private final Map<ConditionType, AbstractConditionView> addedConditionViews = new HashMap<>();

    private final RestrictionView restrictionView =
            new RestrictionView(RestrictionView.SERVICES_AUDIO, RestrictionView.CONDITION_TYPES_AUDIO);

    /**
     * This is null until setOnApplyRestrictionAction runs, and onApplyRestriction calls it without
     * a check.
     */
    private Consumer<Restriction<AudioSampleInfo>> applyRestrictionAction;

    //===================================================================
    public RestrictionViewController()
    //===================================================================
    {
        restrictionView.setOnAddConditionAction(this::onAddCondition);
        restrictionView.setOnApplyRestrictionAction(this::onApplyRestriction);

        // The count view never gets a remove action, so it stays in the map for the controller's
        // whole life.
        AbstractConditionView countConditionView = new CountConditionView(RecordPlugin.getResourceByName("count"));
        addedConditionViews.put(ConditionType.COUNT, countConditionView);
        restrictionView.addConditionView(countConditionView);
    }

    //===================================================================
    private void onAddCondition(ConditionType conditionType)
    //===================================================================
    {
        // A type that is already shown is ignored, so repeated add requests never stack views.
        if (addedConditionViews.containsKey(conditionType))
        {
            return;
        }
        // This is looked up before the switch so that the remove action below can capture the same
        // plugin instance it registered with.
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        AbstractConditionView conditionView;
        switch (conditionType)
        {
            case PARTICIPANT_USER_ID:
                UserIdConditionView userView = new UserIdConditionView(RecordPlugin.getResourceByName("user_name"));
                // This registration is paired with the unregister call in the remove action;
                // without it, the removed view would keep getting user updates.
                Globals.SERVICE.getUserManager().registerUserObserver(userView);
                conditionView = userView;
                break;
            case CHANNEL_ID:
                ChannelIdConditionView channelView = new ChannelIdConditionView(RecordPlugin.getResourceByName("channel_name"));
                channelPlugin.addListener(channelView);
                conditionView = channelView;
                break;
            case DATE_TIME:
                conditionView = new DateTimeConditionView(RecordPlugin.getResourceByName("date_time"), true);
                break;
            // Types without a view here, such as COUNT, which is always present, add nothing.
            default:
                return;
        }
        addedConditionViews.put(conditionType, conditionView);
        restrictionView.addConditionView(conditionView);

        // Undoes this method's steps in reverse: it drops the observer or listener, takes the view
        // off the panel, and frees the type for a later add.
        conditionView.setOnRemoveAction(() -> {
            if (conditionView instanceof UserIdConditionView userView)
            {
                Globals.SERVICE.getUserManager().unregisterUserObserver(userView);
            }
            if (conditionView instanceof ChannelIdConditionView channelView)
            {
                channelPlugin.removeListener(channelView);
            }
            restrictionView.removeConditionView(conditionView);
            addedConditionViews.remove(conditionType);
        });
    }

    //===================================================================
    private void onApplyRestriction()
    //===================================================================
    {
        List<Condition<AudioSampleInfo>> conditions = new ArrayList<>();
        for (Map.Entry<ConditionType, AbstractConditionView> entry : addedConditionViews.entrySet())
        {
            AbstractConditionView view = entry.getValue();
            // Every view is validated before its check box is read, even a disabled one, so the
            // view always holds a usable value.
            view.validateAndSetDefaultValueIfNeeded();
            // A disabled view adds no condition; with none enabled, the restriction is built from
            // an empty list.
            if (!view.getEnableCheckBox().isSelected())
            {
                continue;
            }
            switch (entry.getKey())
            {
                case COUNT -> conditions.add(RecordConditions.count(view));
                case PARTICIPANT_USER_ID -> {
                    int userId = ((UserIdConditionView) view).getUserId();
                    RecordPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(RecordPlugin.class);
                    // Matches a sample when any of its user sessions belongs to the chosen user;
                    // the user id is also passed as the string value of the "participant_user_id"
                    // code.
                    conditions.add(new RecordCondition<>("participant_user_id", new EqualOperation(), List.of(String.valueOf(userId)),
                            a -> plugin.getAudioSampleInfoService().getUserSessions(a).stream().anyMatch(s -> s.getUserId() == userId)));
                }
                case CHANNEL_ID -> {
                    int channelId = ((ChannelIdConditionView) view).getChannelId();
                    // Matches on the sample's target channel id. For example, channel 12 gives the
                    // value "12" and keeps only samples whose getToChannelId() is 12.
                    conditions.add(new RecordCondition<>("toChannelId", new EqualOperation(), List.of(String.valueOf(channelId)),
                            a -> a.getToChannelId() == channelId));
                }
                case DATE_TIME -> conditions.add(RecordConditions.dateTime(view, AudioSampleInfo::getStartTimestamp));
                default -> {
                }
            }
        }
        applyRestrictionAction.accept(new DefaultRestriction<>(conditions, LogicType.AND));
    }

    //===================================================================
    public void setOnApplyRestrictionAction(Consumer<Restriction<AudioSampleInfo>> applyRestrictionAction)
    //===================================================================
    {
        this.applyRestrictionAction = applyRestrictionAction;
    }

    //===================================================================
    public Node getView()
    //===================================================================
    {
        return restrictionView;
    }
}
