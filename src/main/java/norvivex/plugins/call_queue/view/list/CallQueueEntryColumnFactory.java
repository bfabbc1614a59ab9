/*
 * Builds every column of the call-queue table the same way: the cell value is the whole row entry,
 * and a supplied cell class decides what to draw from it. Headers come from the plugin's resource
 * bundle, widths are bound to the caller's bindings, and sorting is off. The time columns share
 * one formatter, and the icon column marks read and unread rows.
 */
package norvivex.plugins.call_queue.view.list;

import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.shape.SVGPath;

import norvivex.Globals;
import norvivex.dc.common.TimeUtils;
import norvivex.plugins.call_queue.CallQueuePlugin;
import norvivex.plugins.call_queue.entry.CallQueueEntry;
import norvivex.plugins.call_queue.view.list.cell.CallQueueEntryAcceptedByDispatcherCell;
import norvivex.plugins.call_queue.view.list.cell.CallQueueEntryButtonCell;
import norvivex.plugins.call_queue.view.list.cell.CallQueueEntryGroupCell;
import norvivex.plugins.call_queue.view.list.cell.CallQueueEntryPriorityCell;
import norvivex.plugins.call_queue.view.list.cell.CallQueueEntryStatusCell;
import norvivex.plugins.call_queue.view.list.cell.CallQueueEntryUserCell;

/**
 * The columns of the call queue table; each cell gets the whole request.
 */
public final class CallQueueEntryColumnFactory {

    private CallQueueEntryColumnFactory() {
    }

    private static TableColumn<CallQueueEntry, CallQueueEntry> column(String key, DoubleBinding width,
                                                                      Supplier<TableCell<CallQueueEntry, CallQueueEntry>> cell) {
        // A null key gives an empty header, as used by the icon and button columns.
        TableColumn<CallQueueEntry, CallQueueEntry> column = new TableColumn<>(key == null ? "" : CallQueuePlugin.getResourceByName(key));
        // Wraps the row item itself, so every cell receives the complete entry rather than one
        // field.
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue()));
        // The supplier runs once per cell the table creates, so each cell is a new instance and
        // cells share no state.
        column.setCellFactory(c -> cell.get());
        // Bound rather than set, so the width follows the caller's binding for as long as it is
        // bound.
        column.prefWidthProperty().bind(width);
        // Header clicks never reorder the rows.
        column.setSortable(false);
        return column;
    }

    /**
     * Shortcut for columns that only show a string computed from the entry.
     */
    private static TableColumn<CallQueueEntry, CallQueueEntry> textColumn(String key, DoubleBinding width,
                                                                          Function<CallQueueEntry, String> text) {
        return column(key, width, () -> new TableCell<>() {
            @Override
            protected void updateItem(CallQueueEntry entry, boolean empty) {
                super.updateItem(entry, empty);
                // Empty and reused rows get an empty string, so a recycled cell never keeps the
                // text of an earlier entry.
                setText(empty || entry == null ? "" : text.apply(entry));
            }
        });
    }

    private static String time(String dateTime) {
        // Null or empty timestamps render blank. Otherwise the date and the time with zone are
        // joined by one space, and line breaks inside them become spaces, which keeps the cell on
        // one line.
        return dateTime == null || dateTime.isEmpty() ? "" : (TimeUtils.getDate(dateTime) + " " + TimeUtils.gettimeandzone(dateTime)).replace('\n', ' ');
    }

    public static TableColumn<CallQueueEntry, CallQueueEntry> createIconColumn(DoubleBinding width) {
        return column(null, width, () -> new TableCell<>() {
            @Override
            protected void updateItem(CallQueueEntry entry, boolean empty) {
                super.updateItem(entry, empty);
                // Clearing the graphic on empty rows stops a recycled cell from showing a stale
                // icon.
                if (empty || entry == null) {
                    setGraphic(null);
                } else {
                    // A new SVGPath and Label are built on every update, so no graphic carries
                    // over from an earlier entry.
                    SVGPath icon = new SVGPath();
                    icon.setContent(Globals.SVG_BUNDLE.getString("callQueuePluginIcon"));
                    // Only the style class tells read rows from unread ones; both use the same
                    // bundle shape.
                    icon.getStyleClass().add(entry.isReaded() ? "read-icon" : "unread-icon");
                    setGraphic(new Label("", icon));
                }
            }
        });
    }

    public static TableColumn<CallQueueEntry, CallQueueEntry> createGroupColumn(DoubleBinding width) {
        // This column and the three after it delegate drawing to their own cell classes; only the
        // header key and cell class differ.
        return column("column_channel", width, CallQueueEntryGroupCell::new);
    }

    public static TableColumn<CallQueueEntry, CallQueueEntry> createUserColumn(DoubleBinding width) {
        return column("column_user", width, CallQueueEntryUserCell::new);
    }

    public static TableColumn<CallQueueEntry, CallQueueEntry> createStatusColumn(DoubleBinding width) {
        return column("column_status", width, CallQueueEntryStatusCell::new);
    }

    public static TableColumn<CallQueueEntry, CallQueueEntry> createPriorityColumn(DoubleBinding width) {
        return column("column_priority", width, CallQueueEntryPriorityCell::new);
    }

    public static TableColumn<CallQueueEntry, CallQueueEntry> createCreateDateTimeColumn(DoubleBinding width) {
        // The created, accepted and closed columns all pass through time(), so a null or empty
        // timestamp shows as a blank cell.
        return textColumn("column_created", width, entry -> time(entry.getCreateDateTime()));
    }

    public static TableColumn<CallQueueEntry, CallQueueEntry> createAcceptedByDispatcherColumn(DoubleBinding width) {
        return column("column_accepted_by", width, CallQueueEntryAcceptedByDispatcherCell::new);
    }

    public static TableColumn<CallQueueEntry, CallQueueEntry> createAcceptedColumn(DoubleBinding width) {
        return textColumn("column_accepted", width, entry -> time(entry.getAcceptedDateTime()));
    }

    public static TableColumn<CallQueueEntry, CallQueueEntry> createClosedColumn(DoubleBinding width) {
        return textColumn("column_closed", width, entry -> time(entry.getClosedDateTime()));
    }

    public static TableColumn<CallQueueEntry, CallQueueEntry> createButtonColumn(DoubleBinding width) {
        // Headerless like the icon column; each CallQueueEntryButtonCell builds its own button
        // box.
        return column(null, width, CallQueueEntryButtonCell::new);
    }
}
