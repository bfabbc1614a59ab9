/*
 * Drives the restriction editor for message history, keeping at most one condition view per
 * ConditionType and starting with a count condition. It adds the type the user picks and removes
 * it again on request. User id and channel id views are subscribed to the user manager or the
 * channel plugin while they are present, and unsubscribed when removed. On apply, every condition
 * view settles its value, the enabled views are turned into a Restriction by
 * MessageRestrictionBuilder, and that restriction is handed to the consumer set by the owner.
 */
package norvivex.plugins.record.view.list_messages.restriction;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.scene.Node;

import norvivex.Globals;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.component.restrictions.AbstractConditionView;
import norvivex.dc.component.restrictions.ChannelIdConditionView;
import norvivex.dc.component.restrictions.CountConditionView;
import norvivex.dc.component.restrictions.DateTimeConditionView;
import norvivex.dc.component.restrictions.StringConditionView;
import norvivex.dc.component.restrictions.UserIdConditionView;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.datastorage.messages.MessageHistory;
import norvivex.plugins.record.restriction.ConditionType;
import norvivex.plugins.record.view.restriction.RestrictionView;

public class MessageRestrictionViewController
{
    /**
     * Holds one entry per condition type currently shown. It blocks duplicate additions and is the
     * source for building the restriction.
     */
    private final Map<ConditionType, AbstractConditionView> addedConditionViews = new HashMap<>();

    /**
     * Configured with the message services and the message history condition types, which set what
     * the editor offers.
     */
    private final RestrictionView restrictionView =
            new RestrictionView(
                    RestrictionView.SERVICES_MESSAGES,
                    RestrictionView.CONDITION_TYPES_MESSAGEHISTORY);

    /**
     * Must be set before the user applies a restriction, since calling accept on a null action
     * throws NullPointerException.
     */
    private Consumer<Restriction<MessageHistory>> applyRestrictionAction;

    //===================================================================
    public MessageRestrictionViewController()
    //===================================================================
    {
        // The view calls back with the chosen ConditionType on add, and with no argument on apply.
        restrictionView.setOnAddConditionAction(this::onAddCondition);
        restrictionView.setOnApplyRestrictionAction(this::onApplyRestriction);

        // add Count condition
        AbstractConditionView countConditionView = new CountConditionView(
                RecordPlugin.getResourceByName("count"));
        // The count condition is present from the start, so the first applied restriction can
        // carry a cap. It is registered here without a remove action.
        addedConditionViews.put(ConditionType.COUNT, countConditionView);
        restrictionView.addConditionView(countConditionView);
    }

    //===================================================================
    private void onAddCondition(ConditionType conditionType)
    //===================================================================
    {
        // check if condition is already added
        if (!addedConditionViews.containsKey(conditionType))
        {
            // Reached only for types not yet in the map, so adding a type that is already shown
            // does nothing.
            AbstractConditionView conditionView;

            switch (conditionType)
            {
                case PARTICIPANT_USER_ID:
                    conditionView = new UserIdConditionView(
                            RecordPlugin.getResourceByName("user_name"));
                    break;
                case CHANNEL_ID:
                    conditionView = new ChannelIdConditionView(
                            RecordPlugin.getResourceByName("channel_name"));
                    break;
                case DATE_TIME:
                    conditionView = new DateTimeConditionView(
                            RecordPlugin.getResourceByName("date_time"), true);
                    break;
                case MESSAGE:
                    conditionView = new StringConditionView<MessageHistory>(
                            RecordPlugin.getResourceByName("message_column"));
                    break;
                case COUNT:
                    conditionView = new CountConditionView(
                            RecordPlugin.getResourceByName("count"));
                    break;
                default:
                    conditionView = null;
            }

            // The casts rely on the switch above having built the matching view class for these
            // two types.
            if (conditionType == ConditionType.PARTICIPANT_USER_ID)
            {
                // register as listener to the userManager
                Globals.SERVICE.getUserManager().registerUserObserver((UserIdConditionView)conditionView);
            }

            if (conditionType == ConditionType.CHANNEL_ID)
            {
                // register as listener to the channel plugin
                ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
                channelPlugin.addListener((ChannelIdConditionView)conditionView);
            }

            // Recorded before the remove action is attached. The lambda captures conditionType and
            // conditionView, which are each assigned exactly once.
            addedConditionViews.put(conditionType, conditionView);

            // add to view
            restrictionView.addConditionView(conditionView);

            // remove action: unregisters listeners and removes the condition from the UI
            conditionView.setOnRemoveAction(() -> {
                // Mirrors the registrations made on add for the same type, so the subscriptions go
                // away together with the view.
                if (conditionType == ConditionType.PARTICIPANT_USER_ID)
                {
                    Globals.SERVICE.getUserManager().unregisterUserObserver((UserIdConditionView)conditionView);
                }

                if (conditionType == ConditionType.CHANNEL_ID)
                {
                    ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
                    channelPlugin.removeListener((ChannelIdConditionView)conditionView);
                }

                restrictionView.removeConditionView(conditionView);
                // Dropping the map entry lets the same type be added again later.
                addedConditionViews.remove(conditionType);
            });
        }
    }

    //===================================================================
    private void onApplyRestriction()
    //===================================================================
    {
        // ensure all conditions are set to valid values
        setDefaultValuesIfNeeded();

        // copy (only the enabled) conditions to a map and create the
        // corresponding Restriction
        Map<ConditionType, AbstractConditionView> enabledConditionViews = new HashMap<>();
        // Defaults were applied to every view, enabled or not, but only views whose enable
        // checkbox is selected reach the builder.
        for (Map.Entry<ConditionType, AbstractConditionView> entry : addedConditionViews.entrySet())
        {
            if (entry.getValue().getEnableCheckBox().isSelected())
            {
                enabledConditionViews.put(entry.getKey(), entry.getValue());
            }
        }

        // build restriction
        Restriction<MessageHistory> restriction =
                MessageRestrictionBuilder.buildRestriction(enabledConditionViews);

        // call consumer
        applyRestrictionAction.accept(restriction);
    }

    //===================================================================
    private void setDefaultValuesIfNeeded()
    //===================================================================
    {
        for (Map.Entry<ConditionType, AbstractConditionView> entry : addedConditionViews.entrySet())
        {
            // Each view checks its own input and may substitute a default. This runs before the
            // enabled filter so every value is settled before the builder reads it.
            entry.getValue().validateAndSetDefaultValueIfNeeded();
        }
    }

    //===================================================================
    public void setOnApplyRestrictionAction(Consumer<Restriction<MessageHistory>> applyRestrictionAction)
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
