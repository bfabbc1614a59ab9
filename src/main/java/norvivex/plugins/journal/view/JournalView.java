package norvivex.plugins.journal.view;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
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
import norvivex.plugins.journal.entry.adapter.JournalEntryAdapter;
import norvivex.plugins.journal.entry.adapter.zone.ZoneEventType;
import norvivex.plugins.journal.export.JournalExportWindowController;
import norvivex.plugins.journal.restriction.condition.CountCondition;
import norvivex.plugins.journal.restriction.condition.JournalEntrySubtypeCondition;
import norvivex.plugins.lwp.event.EmergencyEventType;

/**
 * The journal's view: the subtype filter, the read buttons, the unread count and the export above
 * the table of entries, newest first.
 */
public class JournalView extends VBox implements JournalEntryServiceListener {
    private static final int COUNT = 100;

    private final JournalEntryService service;
    private final ObservableList<JournalEntry> entries = FXCollections.observableArrayList();
    private final TableView<JournalEntry> table = new TableView<>(new SortedList<>(entries, new JournalEntryComparator(false)));
    private final ComboBox<Object> subtype = new ComboBox<>();
    private final Label unread = new Label();

    public JournalView(JournalEntryService service) {
        this.service = service;
        subtype.getItems().add("");
        subtype.getItems().addAll(List.of(ZoneEventType.values()));
        subtype.getItems().addAll(List.of(EmergencyEventType.values()));
        subtype.setButtonCell(new SubtypeCell());
        subtype.setCellFactory(list -> new SubtypeCell());
        subtype.getSelectionModel().selectFirst();
        subtype.valueProperty().addListener((value, old, chosen) -> filter(chosen));
        Button markRead = new Button(JournalPlugin.getResourceByName("mark_read"));
        markRead.setOnAction(event -> {
            JournalEntry selected = table.getSelectionModel().getSelectedItem();
            if (selected != null) {
                service.markAsRead(selected);
            }
        });
        Button markAllRead = new Button(JournalPlugin.getResourceByName("mark_all_read"));
        markAllRead.setOnAction(event -> service.markAllAsRead());
        Button export = new Button(JournalPlugin.getResourceByName("export"));
        export.setOnAction(event -> export());
        HBox bar = new HBox(8, subtype, markRead, markAllRead, export, unread);
        table.getColumns().add(column("date_time", entry -> TimeUtils.toRfcString(TimeUtils.getTimeMillis(entry.getCreateDateTime()))));
        table.getColumns().add(column("type", JournalView::typeText));
        table.getColumns().add(column("user", JournalView::userText));
        table.getColumns().add(column("description", entry -> entry.getAdapter() != null ? entry.getAdapter().getDescription() : entry.getData()));
        table.getColumns().add(column("read", entry -> entry.isRead() ? "\u2713" : ""));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        VBox.setVgrow(table, Priority.ALWAYS);
        getChildren().addAll(bar, table);
        getStyleClass().add("journal-plugin-view");
    }

    public TableView<JournalEntry> getTableView() {
        return table;
    }

    public ComboBox<Object> getSubtypeFilter() {
        return subtype;
    }

    public Label getUnreadLabel() {
        return unread;
    }

    private static TableColumn<JournalEntry, String> column(String key, java.util.function.Function<JournalEntry, String> text) {
        TableColumn<JournalEntry, String> column = new TableColumn<>(JournalPlugin.getResourceByName(key));
        column.setCellValueFactory(cell -> new SimpleStringProperty(text.apply(cell.getValue())));
        return column;
    }

    private static String typeText(JournalEntry entry) {
        JournalEntryAdapter adapter = entry.getAdapter();
        return adapter != null ? adapter.getTypeAndSubtypeText()
            : JournalPlugin.getResourceByName(entry.getType()) + ": " + entry.getSubtype();
    }

    private static String userText(JournalEntry entry) {
        int userId = entry.getAdapter() != null ? entry.getAdapter().getUserId() : entry.getUserId();
        User user = Globals.SERVICE.getUserManager().getUser(userId);
        return user != null ? user.getName() : String.valueOf(userId);
    }

    /** The restriction of the chosen subtype (none for ""), fetched again. */
    private void filter(Object value) {
        service.setRestriction(restriction(value));
        service.requestJournalEntries();
    }

    private static Restriction<JournalEntry> restriction(Object value) {
        List<Condition<JournalEntry>> conditions = new ArrayList<>();
        conditions.add(new CountCondition(COUNT));
        if (value instanceof ZoneEventType || value instanceof EmergencyEventType) {
            conditions.add(new JournalEntrySubtypeCondition(value));
        }
        return new DefaultRestriction<>(conditions, LogicType.AND);
    }

    private void export() {
        FileChooser chooser = new FileChooser();
        chooser.setInitialFileName("journal.csv");
        java.io.File file = chooser.showSaveDialog(getScene().getWindow());
        if (file != null) {
            new JournalExportWindowController(file, restriction(subtype.getValue())).start();
        }
    }

    @Override
    public void onJournalEntriesReceived(List<JournalEntry> journalEntries) {
        // The service hides some entries (guard tours) from its list but hands on all it loads.
        Platform.runLater(() -> {
            entries.removeAll(journalEntries);
            entries.addAll(journalEntries.stream().filter(service.getJournalEntries()::contains).toList());
        });
    }

    @Override
    public void onJournalEntriesRemoved(List<JournalEntry> journalEntries) {
        List<JournalEntry> removed = new ArrayList<>(journalEntries);
        Platform.runLater(() -> entries.removeAll(removed));
    }

    @Override
    public void onJournalEntriesUpdated(List<JournalEntry> journalEntries) {
        Platform.runLater(table::refresh);
    }

    @Override
    public void onUnreadJournalEntryCountReceived(long count) {
        Platform.runLater(() -> unread.setText(String.format(JournalPlugin.getResourceByName("unread"), count)));
    }

    /** The subtype's label; "All events" for "". */
    private static final class SubtypeCell extends ListCell<Object> {
        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
            } else if (item instanceof ZoneEventType zone) {
                setText(zone.getLabel());
            } else if (item instanceof EmergencyEventType emergency) {
                setText(emergency.getLabel());
            } else {
                setText(JournalPlugin.getResourceByName("all_subtypes"));
            }
        }
    }
}
