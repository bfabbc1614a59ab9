/*
 * VBox holding a single ListView that draws every entry as a CallQueueAuxCell card; the owner
 * supplies the list to show.
 */
package norvivex.plugins.call_queue.view.list;

import javafx.collections.ObservableList;
import javafx.scene.control.ListView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.plugins.call_queue.entry.CallQueueEntry;

/**
 * The call queue as a list of cards (CallQueueAuxCell).
 */
public class CallQueueEntryAuxiliaryListView extends VBox {
    private final ListView<CallQueueEntry> listView = new ListView<>();

    public CallQueueEntryAuxiliaryListView() {
        listView.setCellFactory(list -> new CallQueueAuxCell());
        listView.getStyleClass().add("call-queue-aux-list-view");
        // The list grows to fill the VBox's height.
        VBox.setVgrow(listView, Priority.ALWAYS);
        getChildren().add(listView);
    }

    public void setItems(ObservableList<CallQueueEntry> callQueueEntries) {
        // The list is shown, not copied, so later changes to the passed ObservableList appear in
        // the view directly.
        listView.setItems(callQueueEntries);
    }

    public ListView<CallQueueEntry> getTableView() {
        return listView;
    }
}
