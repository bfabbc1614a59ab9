/*
 * Keeps a JavaFX table of position history entries in step with a PositionHistoryService. Entries
 * fetched under the current restriction go into an observable list, which a SortedList orders with
 * a PositionHistoryComparator and feeds to the table view. Applying a restriction from the
 * embedded restriction panel replaces the restriction and reloads the list. After start has
 * subscribed, each newly created entry that passes the restriction is appended on the FX thread,
 * and the list is cut back to the restriction's count. stop unsubscribes and empties the list.
 */
package norvivex.plugins.record.view.list_positions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.Node;

import norvivex.dc.common.restriction.DefaultRestriction;
import norvivex.dc.common.restriction.LogicType;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.condition.CountCondition;
import norvivex.plugins.record.datastorage.positions.PositionHistory;
import norvivex.plugins.record.datastorage.positions.PositionHistoryService;
import norvivex.plugins.record.datastorage.positions.PositionHistoryServiceListener;
import norvivex.plugins.record.view.list_positions.restriction.PositionRestrictionViewController;

public class PositionHistoryListViewController
    implements PositionHistoryServiceListener
{
    // Default data size in the list if no restriction is applied
    private static final int DEFAULT_COUNT = 100;

    private final PositionHistoryView coordsListView;
    /**
     * Backing list that is loaded and trimmed; the table never shows it directly, only through
     * sortedPositionList.
     */
    private final ObservableList<PositionHistory> positionHistoryList;
    private final PositionHistoryService positionHistoryService;
    private final PositionRestrictionViewController positionRestrictionViewController;
    /**
     * Sorted view of positionHistoryList; its order decides which entries
     * truncatePositionHistoryList drops.
     */
    private final SortedList<PositionHistory> sortedPositionList;
    // Restriction for the data retrieving
    private Restriction<PositionHistory> restriction;


    public PositionHistoryListViewController(
        PositionHistoryService positionHistoryService)
    {
        this.positionHistoryList = FXCollections.observableArrayList();
        // Starts with a single AND-joined CountCondition of DEFAULT_COUNT, so the first load is
        // capped at 100 entries.
        this.restriction = buildDefaultRestriction();
        this.positionHistoryService = positionHistoryService;
        PositionHistoryComparator comparator = new PositionHistoryComparator();
        this.positionRestrictionViewController = new PositionRestrictionViewController();
        // An applied restriction from the panel replaces this.restriction and triggers a full
        // reload through setRestriction.
        this.positionRestrictionViewController.setOnApplyRestrictionAction(this::onApplyRestriction);
        this.sortedPositionList = new SortedList<>(this.positionHistoryList,
            comparator);
        this.coordsListView = new PositionHistoryView(
            this.positionRestrictionViewController.getView());
        this.coordsListView.setItems(this.sortedPositionList);
    }


    private void onApplyRestriction(Restriction<PositionHistory> positionHistoryRestriction)
    {
        setRestriction(positionHistoryRestriction);
    }


    public void start()
    {
        // Loads the current data first, so later creations from the service arrive as single
        // additions to an already filled list.
        reloadList();
        this.positionHistoryService.addListener(this);
    }


    public void stop()
    {
        this.positionHistoryService.removeListener(this);
        this.positionHistoryList.clear();
    }


    private void reloadList()
    {
        // Clearing first makes a reload replace the content rather than append to it.
        this.positionHistoryList.clear();
        var list = this.positionHistoryService.get(this.restriction);
        this.positionHistoryList.addAll(list);
    }


    private Restriction<PositionHistory> buildDefaultRestriction() {
        Condition<PositionHistory> countCondition = new CountCondition(DEFAULT_COUNT);
        return new DefaultRestriction<>(Collections.singletonList(countCondition), LogicType.AND);
    }


    private int getMaxRestrictionCount() {
        // Takes the cap from the first CountCondition in the restriction and parses its string
        // value; a restriction with no count condition yields DEFAULT_COUNT, 100.
        var countCondition = this.restriction.getConditions().stream()
            .filter(c -> c instanceof CountCondition)
            .findFirst()
            .orElse(null);
        return countCondition != null ? Integer.valueOf(countCondition.getStringValue()) : DEFAULT_COUNT;
    }


    /**
     * Drops the entries beyond the maximum count in the order shown in the table (the oldest).
     */
    private void truncatePositionHistoryList()
    {
        int maxCount = getMaxRestrictionCount();
        int countToRemove = this.positionHistoryList.size() - maxCount;
        // If the number of elements is greater than the maximum count, we have to remove these items
        if (countToRemove > 0) {
            // Copies the tail of the sorted view before removing, since removing from the source
            // list changes the SortedList and its subList view. E.g. size 101 with max 100 gives
            // countToRemove 1 and removes the entry at sorted index 100.
            List<PositionHistory> elementsToRemove =
                new ArrayList<>(this.sortedPositionList.subList(maxCount, maxCount + countToRemove));
            this.positionHistoryList.removeAll(elementsToRemove);
        }
    }


    public Node getView()
    {
        return this.coordsListView;
    }


    public void setRestriction(Restriction<PositionHistory> restriction)
    {
        this.restriction = restriction;
        reloadList();
    }


    @Override
    public void onPositionHistoryCreated(PositionHistory positionHistory)
    {
        // Service callbacks may arrive off the JavaFX thread; because the list backs a TableView,
        // the check and the change are deferred to the application thread.
        Platform.runLater(() -> {
            // Add new history to the list if it satisfies the restriction
            if (this.restriction.isValid(positionHistory))
            {
                this.positionHistoryList.add(positionHistory);
                // Truncate the list if the number of elements is greater than the maximum count
                truncatePositionHistoryList();
            }
        });
    }
}
