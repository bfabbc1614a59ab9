/*
 * Shows a priority tag for each call queue entry. CallQueuePriorityTagRule works out both the
 * tag's CSS classes and its text key from the entry adapter's type, priority and status. The label
 * sits in a styled HBox inside a StackPane, and update restyles that inner box on every call
 * before setting the StackPane as the cell graphic.
 */
package norvivex.plugins.call_queue.view.list.cell;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import norvivex.plugins.call_queue.CallQueuePlugin;
import norvivex.plugins.call_queue.entry.CallQueueEntry;
import norvivex.plugins.call_queue.entry.CallQueuePriorityTagRule;

public class CallQueueEntryPriorityCell extends TableCell<CallQueueEntry, CallQueueEntry> {
    private final Label priorityLabel = new Label();
    private final HBox priorityBox;
    private final StackPane box;

    public CallQueueEntryPriorityCell() {
        priorityLabel.getStyleClass().add("cell-label");

        priorityBox = new HBox();
        priorityBox.getStyleClass().addAll("priority-box");
        priorityBox.getChildren().addAll(priorityLabel);

        box = new StackPane(priorityBox);
        box.getStyleClass().addAll("priority-cell");

        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    @Override
    public void updateItem(CallQueueEntry journalEntry, boolean empty) {
        super.updateItem(journalEntry, empty);
        if (!empty && journalEntry != null) {
            update(journalEntry);
        } else {
            setGraphic(null);
            priorityLabel.setVisible(false);
            // These classes are removed from the cell itself, while update adds them to
            // priorityBox, not to the cell.
            getStyleClass().removeAll("status-cell", "high", "normal", "first-to-answer");
            setText("");
        }
    }

    private void update(CallQueueEntry journalEntry) {
        int type = journalEntry.getAdapter().getType();
        int priority = journalEntry.getAdapter().getPriority();
        String status = journalEntry.getAdapter().getStatus();
        // Cells are reused across rows, so the previous row's tag classes are cleared before the
        // new ones are added; without this a box could carry both "high" and "normal".
        priorityBox.getStyleClass().removeAll("status-cell", "high", "normal", "first-to-answer");
        priorityBox.getStyleClass().addAll(CallQueuePriorityTagRule.styleClasses(type, priority, status));
        priorityLabel.setVisible(true);
        // The rule returns a resource key that is resolved against the plugin bundle; labelKey
        // also receives the entry's meta, which styleClasses does not.
        String priorityText = CallQueuePlugin.getBundle().getString(CallQueuePriorityTagRule.labelKey(type, priority, status, journalEntry.getMeta()));
        priorityLabel.setText(priorityText);
        priorityLabel.setTooltip(new Tooltip(priorityText));
        setGraphic(box);
    }

}
