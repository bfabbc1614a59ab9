/*
 * Wraps one CallQueueEntryListViewController built on the given service and stacks a
 * RestrictionView above its table in a VBox. start and stop pass straight through to that
 * controller. The same controller also supplies the auxiliary card view, and the selected entry is
 * read from its table.
 */
package norvivex.plugins.call_queue.view;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.plugins.call_queue.entry.CallQueueEntry;
import norvivex.plugins.call_queue.entry.CallQueueEntryService;
import norvivex.plugins.call_queue.view.list.CallQueueEntryListView;
import norvivex.plugins.call_queue.view.list.CallQueueEntryListViewController;
import norvivex.plugins.call_queue.view.restriction.RestrictionView;

/**
 * The call queue's view: the search and show-closed header above the table; the card list for a
 * side panel.
 */
public class CallQueuePluginViewController {
    private final CallQueueEntryListViewController callQueueEntryListViewController;
    private final VBox view = new VBox();

    public CallQueuePluginViewController(CallQueueEntryService callQueueEntryService) {
        callQueueEntryListViewController = new CallQueueEntryListViewController(callQueueEntryService);
        Node table = callQueueEntryListViewController.getView();
        // Lets the table take all the vertical space left under the restriction header.
        VBox.setVgrow(table, Priority.ALWAYS);
        // The restriction header is given the same list controller that owns the table.
        view.getChildren().addAll(new RestrictionView(callQueueEntryListViewController), table);
        view.getStyleClass().add("call-queue-plugin-view");
    }

    public void start() {
        callQueueEntryListViewController.start();
    }

    public void stop() {
        callQueueEntryListViewController.stop();
    }

    public Node getView() {
        return view;
    }

    public Pane getViewAsHBox() {
        // Returns the controller's auxiliary view, not the VBox built above.
        return callQueueEntryListViewController.getAuxiliaryView();
    }

    public CallQueueEntry getCallQueueEntrySelected() {
        // Assumes getView returns a CallQueueEntryListView, otherwise the cast throws; the result
        // is null when no row is selected.
        return ((CallQueueEntryListView) callQueueEntryListViewController.getView()).getTableView().getSelectionModel().getSelectedItem();
    }

    public CallQueueEntryListViewController getCallQueueEntryListViewController() {
        return callQueueEntryListViewController;
    }
}
