/*
 * Shows the journal of a JournalEntryService and lets the user filter, mark and export it. The
 * table reads the service's entry list through a SortedList, so additions and removals appear
 * without work here. The subtype box rebuilds the restriction and asks the service to reload, and
 * export passes that same restriction to the export window. Updates and the unread count come in
 * through the listener methods, which hand their UI work to the JavaFX thread.
 */
package norvivex.plugins.journal.view;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import norvivex.Globals;
import norvivex.dc.common.TimeUtils;
import norvivex.dc.common.restriction.DefaultRestriction;
import norvivex.dc.common.restriction.LogicType;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.condition.Condition;
import norvivex.model.User;
import norvivex.plugins.journal.JournalPlugin;
import norvivex.plugins.journal.entry.JournalEntry;
import norvivex.plugins.journal.entry.JournalEntryComparator;
import norvivex.plugins.journal.entry.JournalEntryService;
import norvivex.plugins.journal.entry.JournalEntryServiceListener;
import norvivex.plugins.journal.entry.adapter.zone.ZoneEventType;
import norvivex.plugins.journal.export.JournalExportWindowController;
import norvivex.plugins.journal.restriction.condition.CountCondition;
import norvivex.plugins.journal.restriction.condition.JournalEntrySubtypeCondition;
import norvivex.plugins.lwp.event.EmergencyEventType;

/**
 * The journal: a bar with the subtype filter, the unread count, "mark all read" and the CSV export,
 * above the entries, newest first. Clicking an unread entry marks it read.
 */
public class JournalView extends VBox implements JournalEntryServiceListener {
    /**
     * Every restriction built here caps the fetch at this many entries, with or without a subtype.
     */
    private static final int COUNT = 100;

    private final JournalEntryService service;
    private final ToggleButton toolbarButton;
    private final TableView<JournalEntry> table = new TableView<>();
    /**
     * Typed as Object because the items mix a String label with constants of two enum types.
     */
    private final ComboBox<Object> subtype = new ComboBox<>();
    private final Label unread = new Label();
    /**
     * Starts as the count-only restriction that matches the first, preselected item. It always
     * holds the restriction last given to the service, so export uses the table's filter.
     */
    private Restriction<JournalEntry> restriction = restriction(null);

    @SuppressWarnings("unchecked")
    public JournalView(JournalEntryService service, ToggleButton toolbarButton) {
        this.service = service;
        this.toolbarButton = toolbarButton;
        getStyleClass().add("journal-view");

        // The first item is a plain String; applySubtype reads any String as "no subtype".
        subtype.getItems().add(JournalPlugin.getResourceByName("all_subtypes"));
        subtype.getItems().addAll(EmergencyEventType.values());
        subtype.getItems().addAll(ZoneEventType.values());
        subtype.setButtonCell(new SubtypeCell());
        subtype.setCellFactory(list -> new SubtypeCell());
        // Selected before the action handler is attached, so this first selection triggers no
        // reload.
        subtype.getSelectionModel().selectFirst();
        subtype.setOnAction(event -> applySubtype(subtype.getValue()));

        Button markAll = new Button(JournalPlugin.getResourceByName("mark_all_read"));
        markAll.getStyleClass().add("journal-mark-all");
        markAll.setOnAction(event -> service.markAllAsRead());
        Button export = new Button(JournalPlugin.getResourceByName("export"));
        export.getStyleClass().add("journal-export");
        export.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setInitialFileName("journal.csv");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
            // Without a scene the dialog has no owner. A null file means the dialog was cancelled,
            // and nothing is exported.
            File file = chooser.showSaveDialog(getScene() != null ? getScene().getWindow() : null);
            if (file != null) {
                export(file);
            }
        });
        unread.getStyleClass().add("journal-unread");
        HBox bar = new HBox(8, subtype, unread, markAll, export);
        bar.setPadding(new Insets(4));

        // Each column turns an entry into text through column(). The read column shows a check
        // mark for read entries and stays empty otherwise.
        table.getColumns().addAll(
                column("date_time", entry -> TimeUtils.toRfcString(entry.getAdapter().getDateTime())),
                column("type", entry -> entry.getAdapter().getTypeAndSubtypeText()),
                column("user", this::userName),
                column("description", entry -> entry.getAdapter().getDescription()),
                column("read", entry -> entry.isRead() ? "\u2713" : ""));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPlaceholder(new Label(Globals.mBundle.getString("table_placeholder")));
        // The cast requires the service to hand out an ObservableList. The SortedList follows that
        // list and re-sorts on every change.
        table.setItems(new SortedList<>((ObservableList<JournalEntry>) service.getJournalEntries(), new JournalEntryComparator(false)));
        table.setRowFactory(tableView -> {
            TableRow<JournalEntry> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Empty rows have no item and read entries are left alone, so only a click on an
                // unread entry reaches the service.
                if (row.getItem() != null && !row.getItem().isRead()) {
                    service.markAsRead(row.getItem());
                }
            });
            return row;
        });
        VBox.setVgrow(table, Priority.ALWAYS);
        getChildren().addAll(bar, table);
        // Fills the label and the toolbar highlight at once, instead of waiting for the next count
        // from the service.
        onUnreadJournalEntryCountReceived(service.getUnreadJournalEntryCount());
    }

    /** Writes the entries of the current filter to the file, with the progress window. */
    public void export(File file) {
        // Uses the restriction last applied, count condition included, so the file follows the
        // filter the table shows.
        new JournalExportWindowController(file, restriction).start();
    }

    public TableView<JournalEntry> getTable() {
        return table;
    }

    public ComboBox<Object> getSubtype() {
        return subtype;
    }

    /** Reloads the journal with only the entries of the subtype (an event type), or all of them. */
    private void applySubtype(Object value) {
        // Only the "all subtypes" label is a String, so it maps to null and gives a count-only
        // restriction.
        restriction = restriction(value instanceof String ? null : value);
        // The restriction is set before the reload, so the request already uses it.
        service.setRestriction(restriction);
        service.requestJournalEntries();
    }

    /**
     * ANDs a count condition of COUNT with a subtype condition when one is given. SOS yields count
     * 100 AND subtype SOS; null yields count 100 alone.
     */
    private static Restriction<JournalEntry> restriction(Object subtypeValue) {
        List<Condition<JournalEntry>> conditions = new ArrayList<>();
        conditions.add(new CountCondition(COUNT));
        if (subtypeValue != null) {
            conditions.add(new JournalEntrySubtypeCondition(subtypeValue));
        }
        return new DefaultRestriction<>(conditions, LogicType.AND);
    }

    private String userName(JournalEntry entry) {
        // An id unknown to the user manager shows an empty cell.
        User user = Globals.SERVICE.getUserManager().getUser(entry.getAdapter().getUserId());
        return user != null ? user.getName() : "";
    }

    private static TableColumn<JournalEntry, String> column(String key, java.util.function.Function<JournalEntry, String> text) {
        TableColumn<JournalEntry, String> column = new TableColumn<>(JournalPlugin.getResourceByName(key));
        // Each call wraps the current text in a new property, so a cell does not follow later
        // changes of its entry until the table is refreshed.
        column.setCellValueFactory(cell -> new SimpleStringProperty(text.apply(cell.getValue())));
        return column;
    }

    /**
     * Nothing to do here, because the SortedList already follows the service's list.
     */
    @Override
    public void onJournalEntriesReceived(List<JournalEntry> journalEntries) {
    }

    @Override
    public void onJournalEntriesRemoved(List<JournalEntry> journalEntries) {
    }

    @Override
    public void onJournalEntriesUpdated(List<JournalEntry> journalEntries) {
        // Re-reads every cell on the JavaFX thread, so changed entries, such as a new read mark,
        // show up.
        Platform.runLater(table::refresh);
    }

    @Override
    public void onUnreadJournalEntryCountReceived(long count) {
        Platform.runLater(() -> {
            unread.setText(String.format(JournalPlugin.getResourceByName("unread"), count));
            // Removing before adding keeps the style class present at most once; a count of 0
            // leaves it removed.
            toolbarButton.getStyleClass().remove("highlighted");
            if (count > 0) {
                toolbarButton.getStyleClass().add("highlighted");
            }
        });
    }

    /** A subtype of the filter by its label. */
    private static final class SubtypeCell extends ListCell<Object> {
        /**
         * Cells are reused, so an empty or null item clears the text. An EmergencyEventType is
         * labelled from the journal's resources by its wire value, a ZoneEventType by its own
         * label, and the String item is shown as is.
         */
        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
            } else if (item instanceof EmergencyEventType type) {
                setText(JournalPlugin.getResourceByName(type.getValue()));
            } else if (item instanceof ZoneEventType type) {
                setText(type.getLabel());
            } else {
                setText(item.toString());
            }
        }
    }
}
