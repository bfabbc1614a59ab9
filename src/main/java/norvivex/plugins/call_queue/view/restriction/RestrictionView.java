/*
 * Builds the restriction bar that sits above the call queue list: a search box on the left and a
 * "show closed" check box on the right. The search box is owned by a SearchViewController, which
 * reapplies the list filter on every keystroke. Toggling the check box stores the flag in the list
 * controller and reapplies the same name-match predicate. It then rebinds the list view to a
 * freshly sorted view of the filtered list.
 */
package norvivex.plugins.call_queue.view.restriction;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import norvivex.dc.component.CustomCheckBox;
import norvivex.plugins.call_queue.CallQueuePlugin;
import norvivex.plugins.call_queue.entry.CallQueueEntry;
import norvivex.plugins.call_queue.entry.CallQueueEntryComparator;
import norvivex.plugins.call_queue.restriction.condition.ConditionType;
import norvivex.plugins.call_queue.view.list.CallQueueEntryListView;
import norvivex.plugins.call_queue.view.list.CallQueueEntryListViewController;

public class RestrictionView extends VBox {
    private final static ObservableList<ConditionType> CONDITION_TYPES = FXCollections.observableArrayList(
            ConditionType.GROUP, ConditionType.USER, ConditionType.CREATED_TIME, ConditionType.ACCEPTED_TIME, ConditionType.CLOSED_TIME,
            ConditionType.PRIORITY, ConditionType.STATUS
    );
    private final SearchViewController searchViewController;
    private final SearchView searchView;
    private final CustomCheckBox showClosedButton;

    public RestrictionView(CallQueueEntryListViewController callQueueEntryListViewController) {
        searchViewController = new SearchViewController(callQueueEntryListViewController);
        searchView = searchViewController.getView();
        showClosedButton = new CustomCheckBox(CallQueuePlugin.getBundle().getString("show_closed"));
        showClosedButton.selectedProperty.set(false);
        showClosedButton.selectedProperty.addListener((observable, oldValue, newValue) -> {
            // The flag must be stored before the predicate is set, because nameMatched reads
            // showClosed while the filtered list re-evaluates every entry.
            callQueueEntryListViewController.showClosed = newValue;
            callQueueEntryListViewController.getCallQueueFilteredList().setPredicate(callQueueEntry -> isClosed(callQueueEntry));
     // verbindet die liste an den listenview
            ObservableList<CallQueueEntry> listItems = callQueueEntryListViewController.getCallQueueFilteredList();
            // A new SortedList is built on each toggle and replaces the list view's items, so the
            // view always shows the current filtered list in comparator order.
            SortedList<CallQueueEntry> sortedList = new SortedList<>(listItems, new CallQueueEntryComparator(true));
            ((CallQueueEntryListView) callQueueEntryListViewController.getView()).setItems(sortedList);
            ((CallQueueEntryListView) callQueueEntryListViewController.getView()).refresh();
        });

        HBox hBoxShowClosed = new HBox();
        hBoxShowClosed.getChildren().add(showClosedButton);
        hBoxShowClosed.getStyleClass().add("filter-check-box-box");

        HBox hBox = new HBox();
        hBox.getChildren().addAll(searchView, hBoxShowClosed);
        hBox.getStyleClass().add("call-queue-search-box-container");

        getChildren().addAll(hBox);
        getStyleClass().add("restriction-view");
    }
    /**
     * Delegates to the search match, which already rejects closed entries while showClosed is
     * false, so the check box and the search text share one predicate.
     */
    private boolean isClosed(CallQueueEntry callQueueEntry) {
        return searchViewController.nameMatched(callQueueEntry);
    }
}
