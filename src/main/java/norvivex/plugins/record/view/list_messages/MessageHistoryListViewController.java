/*
 * Keeps a capped, sorted list of message history records for a table that sits below a restriction
 * editor. The constructor creates the restriction controller, routes its apply action into
 * setRestriction, and wires the backing list through a SortedList into the view. start() loads
 * records matching the current restriction from the service and then subscribes to message
 * creation events; stop() unsubscribes and empties the list. Each created message is checked on
 * the JavaFX application thread against the restriction current at that moment. If it matches it
 * is added, and entries past the count cap in sorted order are dropped.
 */
package norvivex.plugins.record.view.list_messages;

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
import norvivex.plugins.record.datastorage.messages.MessageHistory;
import norvivex.plugins.record.datastorage.messages.MessageHistoryService;
import norvivex.plugins.record.datastorage.messages.MessageHistoryServiceListener;
import norvivex.plugins.record.view.list_messages.restriction.MessageRestrictionViewController;

public class MessageHistoryListViewController implements MessageHistoryServiceListener
{
    /**
     * Cap for the default restriction, and the fallback when the active restriction holds no
     * CountCondition.
     */
    private static final int DEFAULT_COUNT = 100;

    private final MessageHistoryView messageListView;

    /**
     * The only list that is mutated. The table shows it through sortedPositionList, so the
     * insertion position is irrelevant.
     */
    private final ObservableList<MessageHistory> messageHistoryList = FXCollections.observableArrayList();

    private final MessageHistoryService messageHistoryService;
    private final MessageRestrictionViewController messageRestrictionViewController;

    /**
     * Sorted view of messageHistoryList by MessageHistoryComparator. Truncation reads positions
     * from it, so the comparator decides which messages fall off when the cap is exceeded.
     */
    private final SortedList<MessageHistory> sortedPositionList;
    /**
     * Set during field initialization, before the constructor body runs, to a single count
     * condition of 100 joined with AND.
     */
    private Restriction<MessageHistory> restriction = buildDefaultRestriction();


    //===================================================================
    public MessageHistoryListViewController(MessageHistoryService messageHistoryService)
    //===================================================================
    {
        this.messageHistoryService = messageHistoryService;

        MessageHistoryComparator comparator = new MessageHistoryComparator();
        sortedPositionList = new SortedList<>(messageHistoryList, comparator);

        messageRestrictionViewController = new MessageRestrictionViewController();
        // Applying a restriction in the editor ends in setRestriction, which replaces the filter
        // and reloads the list from the service.
        messageRestrictionViewController.setOnApplyRestrictionAction(this::onApplyRestriction);
        // The editor's node has to exist before the view is built, because the view places it
        // above the table.
        messageListView = new MessageHistoryView(messageRestrictionViewController.getView());
        messageListView.setItems(sortedPositionList);
    }

    //===================================================================
    private void onApplyRestriction(Restriction<MessageHistory> messageHistoryRestriction)
    //===================================================================
    {
        setRestriction(messageHistoryRestriction);
    }

    //===================================================================
    public void start()
    //===================================================================
    {
        // load existing data
        reloadList();

        // register as listener to the service
        messageHistoryService.addListener(this);
    }

    //===================================================================
    public void stop()
    //===================================================================
    {
        messageHistoryService.removeListener(this);
        messageHistoryList.clear();
    }

    //===================================================================
    private void reloadList()
    //===================================================================
    {
        messageHistoryList.clear();

        // Queries the service synchronously on the calling thread with the current restriction.
        // Clearing first keeps records from an earlier restriction from staying in the list.
        messageHistoryList.addAll(messageHistoryService.get(restriction));
    }

    //===================================================================
    private Restriction<MessageHistory> buildDefaultRestriction()
    //===================================================================
    {
        Condition<MessageHistory> countCondition = new CountCondition(DEFAULT_COUNT);
        return new DefaultRestriction<>(
                Collections.singletonList(countCondition),
                LogicType.AND);
    }

    //===================================================================
    private int getMaxRestrictionCount()
    //===================================================================
    {
        // Only the first CountCondition is used. With none the stream yields null and
        // DEFAULT_COUNT applies.
        CountCondition countCondition = (CountCondition) restriction.getConditions()
                .stream()
                .filter(condition -> condition instanceof CountCondition)
                .findFirst()
                .orElse(null);

        // The stored count is a string: "25" yields a cap of 25, while a non-numeric value throws
        // NumberFormatException from Integer.valueOf.
        return (countCondition != null)
                ? Integer.valueOf(countCondition.getStringValue())
                : DEFAULT_COUNT;
    }

    //===================================================================
    private void truncatePositionHistoryList()
    //===================================================================
    {
        int maxCount = getMaxRestrictionCount();
        // Example: a cap of 100 and 101 entries after an add gives countToRemove 1 and the sorted
        // sublist from index 100 to 101, which is the last entry only.
        int countToRemove = messageHistoryList.size() - maxCount;
        if (countToRemove > 0)
        {
            // drop the sorted entries beyond the maximum count
            List<MessageHistory> elementsToRemove =
                    new ArrayList<>(sortedPositionList.subList(maxCount, maxCount + countToRemove));

            // Removal goes through the backing list because SortedList is read-only. The copied
            // list fixes the targets before the sorted view shifts under the removal.
            messageHistoryList.removeAll(elementsToRemove);
        }
    }

    //===================================================================
    public Node getView()
    //===================================================================
    {
        return messageListView;
    }

    //===================================================================
    public void setRestriction(Restriction<MessageHistory> restriction)
    //===================================================================
    {
        // The new restriction also supplies the cap for later truncation, and the list is rebuilt
        // from the service rather than filtered in place.
        this.restriction = restriction;

        reloadList(); // load data
    }

    //===================================================================
    @Override
    public void onMessageCreated(MessageHistory messageHistory)
    //===================================================================
    {
        // Runs on the JavaFX application thread, which owns the table's items. The restriction is
        // read when the task executes, so a restriction applied in between is the one checked.
        Platform.runLater(() -> {
            // check if it fulfills the restriction before adding it
            if (restriction.isValid(messageHistory))
            {
                messageHistoryList.add(messageHistory);
                truncatePositionHistoryList();
            }
        });
    }
}
