/*
 * Shows, in a table of call queue entries, the name of the user who accepted an entry, but only
 * while its status is in progress or closed. updateItem clears the graphic for empty rows and
 * otherwise hands the entry to update. update takes the name from the entry's stored responder
 * name or, failing that, from a user manager lookup by the accepted-by id. It then reuses the one
 * label and box built in the constructor.
 */
package norvivex.plugins.call_queue.view.list.cell;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.springframework.util.StringUtils;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.call_queue.entry.CallQueueEntry;

public class CallQueueEntryAcceptedByDispatcherCell extends TableCell<CallQueueEntry, CallQueueEntry> {
    private final HBox box;
    private final Label typeLabel = new Label();

    public CallQueueEntryAcceptedByDispatcherCell() {
        typeLabel.getStyleClass().addAll("cell-label");

        box = new HBox();
        box.getStyleClass().addAll("cell-box");
        box.getChildren().addAll(
                typeLabel
        );

        VBox.setVgrow(box, Priority.ALWAYS);
        HBox.setHgrow(box, Priority.ALWAYS);

        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    @Override
    public void updateItem(CallQueueEntry journalEntry, boolean empty) {
        super.updateItem(journalEntry, empty);
        // Cells are recycled across rows, so an empty row must drop the graphic left from a
        // previous entry.
        if (!empty && journalEntry != null) {
            update(journalEntry);
        } else {
            setGraphic(null);
            setText("");
        }
    }

    private void update(CallQueueEntry callQueueEntry) {
        // Stays empty for any other status, e.g. "new", so the label is blanked rather than
        // keeping an earlier row's name.
        String name = "";
        try {
            if ("in_progress".equalsIgnoreCase(callQueueEntry.getStatus()) || "closed".equalsIgnoreCase(callQueueEntry.getStatus())) {
                // The stored responder name wins; the user lookup runs only when it is null or
                // empty, and a lookup that finds no user leaves the name blank.
                if (StringUtils.isEmpty(callQueueEntry.getCrcqRespUserName())) {
                    User accepter = Globals.SERVICE.getUserManager().getUser(callQueueEntry.getAcceptedBy());
                    if (accepter != null) {
                        name = accepter.getName();
                    }
                } else {
                    name = callQueueEntry.getCrcqRespUserName();
                }
            }
            typeLabel.setText(name);
            typeLabel.setTooltip(new Tooltip(name));

            setGraphic(box);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
