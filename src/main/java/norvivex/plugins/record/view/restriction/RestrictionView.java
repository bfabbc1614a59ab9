/*
 * Builds the filter bar of one history list and passes user actions to callbacks set by its owner.
 * The menu lists only the condition types passed in, each titled through TITLE_KEYS, and choosing
 * one calls the add-condition callback with that type. Condition views are placed with
 * addConditionView and taken out with removeConditionView. Apply runs the apply callback, and
 * reading the views is left to the owner.
 */
package norvivex.plugins.record.view.restriction;

import java.util.Map;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import norvivex.dc.component.restrictions.AbstractConditionView;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.restriction.ConditionType;
import norvivex.plugins.record.settings.Scheduler;

/**
 * The filter panel of one history list: its title, a menu to add the conditions it offers, the
 * Apply button, and the condition views below.
 */
public class RestrictionView extends VBox {

    /**
     * The service constant supplies the panel title through its name.
     */
    public static final Scheduler.Services SERVICES_AUDIO = Scheduler.Services.Audio;
    public static final Scheduler.Services SERVICES_POSITIONS = Scheduler.Services.Gps;
    public static final Scheduler.Services SERVICES_MESSAGES = Scheduler.Services.Messages;

    /**
     * The order here is the order of the menu items. COUNT appears in none of these lists, so the
     * menu never offers it.
     */
    public static final ConditionType[] CONDITION_TYPES_AUDIO = {
            ConditionType.PARTICIPANT_USER_ID, ConditionType.CHANNEL_ID, ConditionType.DATE_TIME};
    public static final ConditionType[] CONDITION_TYPES_POSITIONHISTORY = {
            ConditionType.PARTICIPANT_USER_ID, ConditionType.DATE_TIME};
    public static final ConditionType[] CONDITION_TYPES_MESSAGEHISTORY = {
            ConditionType.PARTICIPANT_USER_ID, ConditionType.CHANNEL_ID, ConditionType.DATE_TIME, ConditionType.MESSAGE};

    /**
     * Every type a menu offers needs a key here; otherwise the title lookup for its item receives
     * null.
     */
    private static final Map<ConditionType, String> TITLE_KEYS = Map.of(
            ConditionType.PARTICIPANT_USER_ID, "user_name",
            ConditionType.CHANNEL_ID, "channel_name",
            ConditionType.DATE_TIME, "date_time",
            ConditionType.MESSAGE, "message_column",
            ConditionType.COUNT, "count");

    private final MenuButton addButton = new MenuButton(RecordPlugin.getResourceByName("add_condition"));
    private final Button applyButton = new Button(RecordPlugin.getResourceByName("apply"));
    private final FlowPane conditions = new FlowPane(12, 4);
    /**
     * Null until set; menu clicks made before then are dropped.
     */
    private Consumer<ConditionType> addConditionAction;

    public RestrictionView(Scheduler.Services service, ConditionType[] conditionTypes) {
        super(4);
        getStyleClass().add("record-restriction-view");
        setPadding(new Insets(4));
        for (ConditionType conditionType : conditionTypes) {
            MenuItem item = new MenuItem(RecordPlugin.getResourceByName(TITLE_KEYS.get(conditionType)));
            // The callback is read at click time, not when the item is built, so it may be set
            // after construction.
            item.setOnAction(event -> {
                if (addConditionAction != null) {
                    addConditionAction.accept(conditionType);
                }
            });
            addButton.getItems().add(item);
        }
        HBox bar = new HBox(6, new Label(RecordPlugin.getResourceByName(service.name())), addButton, applyButton);
        bar.setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(bar, conditions);
    }

    public void setOnAddConditionAction(Consumer<ConditionType> action) {
        this.addConditionAction = action;
    }

    public void setOnApplyRestrictionAction(Runnable action) {
        // Each call replaces the button's previous handler.
        applyButton.setOnAction(event -> action.run());
    }

    public void addConditionView(AbstractConditionView conditionView) {
        conditions.getChildren().add(conditionView);
    }

    public void removeConditionView(AbstractConditionView conditionView) {
        // Removing a view that is not shown does nothing.
        conditions.getChildren().remove(conditionView);
    }

    public MenuButton getAddButton() {
        return addButton;
    }

    public Button getApplyButton() {
        return applyButton;
    }
}
