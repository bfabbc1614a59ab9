/*
 * Shows a call queue entry's status as a circle icon followed by a localized label. The
 * constructor builds the icon from the shared SVG bundle and lays it out with the label in an
 * HBox. On each call, update maps the raw status string to a bundle text and an icon CSS class,
 * then sets that box as the cell graphic. Empty rows get no graphic.
 */
package norvivex.plugins.call_queue.view.list.cell;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;

import norvivex.Globals;
import norvivex.plugins.call_queue.CallQueuePlugin;
import norvivex.plugins.call_queue.entry.CallQueueEntry;

public class CallQueueEntryStatusCell extends TableCell<CallQueueEntry, CallQueueEntry> {
    private final SVGPath statusIcon;
    private final Label statusLabel = new Label();
    private final HBox box;

    public CallQueueEntryStatusCell() {
        statusLabel.getStyleClass().add("cell-label");

        statusIcon = new SVGPath();
        statusIcon.setContent(Globals.SVG_BUNDLE.getString("circleIcon"));
        statusIcon.getStyleClass().addAll( "statusIcon");
        // The icon is wrapped in a label so it can take the "rect-label" style and sit in line
        // with the text.
        Label iconLabelLabel = new Label("", statusIcon);
        iconLabelLabel.getStyleClass().add("rect-label");

        box = new HBox();
        box.getStyleClass().add("cell-box");
        box.getChildren().addAll(iconLabelLabel, statusLabel);
        VBox.setVgrow(box, Priority.ALWAYS);
        HBox.setHgrow(box, Priority.ALWAYS);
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
            setText("");
        }
    }

    private void update(CallQueueEntry journalEntry) {

        String text = journalEntry.getStatus();

        // The icon keeps its style classes between rows, so every status class is stripped and the
        // base "statusIcon" class restored before at most one matching class is added.
        statusIcon.getStyleClass().removeAll("statusIcon", "success", "warning", "failed", "new", "inProgress", "closed");
        statusIcon.getStyleClass().add("statusIcon");
        // A null status skips the mapping and leaves the label and tooltip with null text.
        if (text != null ) {
            // Matching ignores case, e.g. "IN_PROGRESS" gets the "inProgress" class. An unknown
            // status such as "cancelled" keeps only the base class and is shown as it comes.
            if (text.equalsIgnoreCase("new")) {
                text = CallQueuePlugin.getBundle().getString("new");
                statusIcon.getStyleClass().add("new");
            }
            if (text.equalsIgnoreCase("in_progress")) {
                text = CallQueuePlugin.getBundle().getString("in_progress");
                statusIcon.getStyleClass().add("inProgress");
            }
            if (text.equalsIgnoreCase("closed")) {
                text = CallQueuePlugin.getBundle().getString("closed");
                statusIcon.getStyleClass().add("closed");
            }
        }

        statusLabel.setText(text);
        statusLabel.setTooltip(new Tooltip(text));

        setGraphic(box);
    }

}
