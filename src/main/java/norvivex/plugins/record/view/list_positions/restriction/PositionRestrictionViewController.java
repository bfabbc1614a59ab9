/*
 * Manages the restriction panel for the position list: a RestrictionView whose condition views are
 * tracked in a map keyed by ConditionType, so each type appears at most once. The panel starts
 * with a count condition. Choosing a type adds its view, hooking user-id views to the user manager
 * and channel-id views to the channel plugin, and that view's remove action undoes those hooks.
 * Applying fills in defaults, keeps the views whose enable checkbox is ticked and hands the built
 * restriction to the consumer set through setOnApplyRestrictionAction.
 */
package norvivex.plugins.record.view.list_positions.restriction;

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
import norvivex.plugins.record.datastorage.positions.PositionHistory;
import norvivex.plugins.record.restriction.ConditionType;
import norvivex.plugins.record.view.restriction.RestrictionView;

public class PositionRestrictionViewController
{
    /**
     * Holds one view per condition type; an entry leaves the map when its view's remove action
     * runs, after which the type can be added again.
     */
    private final Map<ConditionType, AbstractConditionView> addedConditionViews;
    private final RestrictionView restrictionView;
    /**
     * Invoked directly by onApplyRestriction, so it has to be set before the panel's apply action
     * runs.
     */
    private Consumer<Restriction<PositionHistory>> applyRestrictionAction;


    public PositionRestrictionViewController()
    {
        this.addedConditionViews = new HashMap<>();
        this.restrictionView = new RestrictionView(RestrictionView.SERVICES_POSITIONS,
            RestrictionView.CONDITION_TYPES_POSITIONHISTORY);
        this.restrictionView.setOnAddConditionAction(this::onAddCondition);
        this.restrictionView.setOnApplyRestrictionAction(this::onApplyRestriction);

        // The count view is present from the start; unlike views added through onAddCondition, it
        // is given no remove action here.
        AbstractConditionView countConditionView = new CountConditionView(
            RecordPlugin.getResourceByName("count"));
        this.addedConditionViews.put(ConditionType.COUNT, countConditionView);
        this.restrictionView.addConditionView(countConditionView);
    }


    private void onAddCondition(ConditionType conditionType)
    {
        // Selecting a type that is already present does nothing, so repeated selection never
        // creates a second view.
        if (!this.addedConditionViews.containsKey(conditionType)) {
            AbstractConditionView conditionView;
            switch (conditionType) {
                case PARTICIPANT_USER_ID:
                    conditionView = new UserIdConditionView(RecordPlugin.getResourceByName("user_name"));
                    break;
                case CHANNEL_ID:
                    conditionView = new ChannelIdConditionView(RecordPlugin.getResourceByName("channel_name"));
                    break;
                case DATE_TIME:
                    conditionView = new DateTimeConditionView(RecordPlugin.getResourceByName("date_time"), true);
                    break;
                case MESSAGE:
                    conditionView = new StringConditionView<>(RecordPlugin.getResourceByName("message_column"));
                    break;
                case COUNT:
                    conditionView = new CountConditionView(RecordPlugin.getResourceByName("count"));
                    break;
                default:
                    conditionView = null;
                    break;
            }

            // User-id views are registered as user observers and channel-id views as channel
            // plugin listeners; the remove action below reverses both, so a dropped view stops
            // receiving updates.
            if (conditionType == ConditionType.PARTICIPANT_USER_ID) {
                Globals.SERVICE.getUserManager().registerUserObserver((UserIdConditionView) conditionView);
            }
            if (conditionType == ConditionType.CHANNEL_ID) {
                ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
                channelPlugin.addListener((ChannelIdConditionView) conditionView);
            }

            this.addedConditionViews.put(conditionType, conditionView);
            this.restrictionView.addConditionView(conditionView);

            // The cleanup captures this conditionType and conditionView, unregisters any hook,
            // then removes the view from both the panel and the map.
            conditionView.setOnRemoveAction(() -> {
                if (conditionType == ConditionType.PARTICIPANT_USER_ID) {
                    Globals.SERVICE.getUserManager().unregisterUserObserver((UserIdConditionView) conditionView);
                }
                if (conditionType == ConditionType.CHANNEL_ID) {
                    ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
                    channelPlugin.removeListener((ChannelIdConditionView) conditionView);
                }
                this.restrictionView.removeConditionView(conditionView);
                this.addedConditionViews.remove(conditionType);
            });
        }
    }


    private void onApplyRestriction()
    {
        // Defaults are applied to every added view, enabled or not, before the enabled ones are
        // picked.
        setDefaultValuesIfNeeded();
        Map<ConditionType, AbstractConditionView> enabledConditionViews = new HashMap<>();
        // Only views whose enable checkbox is ticked reach the builder; e.g. with COUNT ticked and
        // DATE_TIME unticked, the map passed on holds COUNT alone.
        for (var entry : this.addedConditionViews.entrySet()) {
            if (entry.getValue().getEnableCheckBox().isSelected())
                enabledConditionViews.put(entry.getKey(), entry.getValue());
        }
        Restriction<PositionHistory> restriction = PositionRestrictionBuilder.buildRestriction(enabledConditionViews);
        this.applyRestrictionAction.accept(restriction);
    }


    private void setDefaultValuesIfNeeded()
    {
        for (var entry : this.addedConditionViews.entrySet()) {
            entry.getValue().validateAndSetDefaultValueIfNeeded();
        }
    }


    public void setOnApplyRestrictionAction(
        Consumer<Restriction<PositionHistory>> applyRestrictionAction)
    {
        this.applyRestrictionAction = applyRestrictionAction;
    }


    public Node getView() {
        return this.restrictionView;
    }
}
