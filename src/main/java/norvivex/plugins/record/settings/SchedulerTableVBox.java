/*
 * Shows the schedule rows in a table whose cells are live editors: each cell builds a control from
 * its row and writes every change straight back into that Scheduler. The item list passed in is
 * shared with the caller, so Add and Remove change it directly, and this class has no save step.
 * All four columns carry the whole row as their value, and SchedulerCell turns it into that
 * column's editor.
 */
package norvivex.plugins.record.settings;

import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.plugins.record.RecordPlugin;

/**
 * The recording schedule as an editable table: per row the enabled box, the days, the start time
 * (HH:mm) and the services; Add and Remove below. The rows are edited in place.
 */
public class SchedulerTableVBox extends VBox {

    private final TableView<Scheduler> table = new TableView<>();

    public SchedulerTableVBox(ObservableList<Scheduler> items) {
        // 5 pixels between the table and the button bar.
        super(5);
        table.setItems(items);
        table.setEditable(true);
        VBox.setVgrow(table, Priority.ALWAYS);

        TableColumn<Scheduler, Scheduler> enabled = column("schedule_enabled", 70);
        // The binding runs one way, from box to row; a change made to the row elsewhere does not
        // reach a box already on screen.
        enabled.setCellFactory(c -> new SchedulerCell(row -> {
            CheckBox box = new CheckBox();
            box.setSelected(row.isEnabled());
            box.selectedProperty().addListener((o, was, is) -> row.setEnabled(is));
            return box;
        }));
        TableColumn<Scheduler, Scheduler> days = column("schedule_days", 330);
        days.setCellFactory(c -> new SchedulerCell(row -> toggles(Scheduler.Days.values(), row.getDays())));
        TableColumn<Scheduler, Scheduler> time = column("schedule_time", 80);
        time.setCellFactory(c -> new SchedulerCell(row -> {
            // Minutes shown as HH:mm: 425 becomes "07:05".
            TextField field = new TextField(String.format("%02d:%02d", row.getTime() / 60, row.getTime() % 60));
            field.textProperty().addListener((o, was, is) -> {
                // Only a complete valid time is stored, so half-typed text such as "7:" or "24:00"
                // leaves the row at its previous time; "7:05" stores 7*60+5 = 425. Single-digit
                // hours are accepted.
                if (is.matches("([01]?\\d|2[0-3]):[0-5]\\d")) {
                    String[] parts = is.split(":");
                    row.setTime(Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]));
                }
            });
            return field;
        }));
        TableColumn<Scheduler, Scheduler> services = column("schedule_services", 330);
        services.setCellFactory(c -> new SchedulerCell(row -> toggles(Scheduler.Services.values(), row.getServices())));
        table.getColumns().addAll(List.of(enabled, days, time, services));

        Button add = new Button(RecordPlugin.getResourceByName("schedule_add"));
        // The new row starts with Scheduler's defaults: all days, all services, midnight, enabled.
        add.setOnAction(event -> items.add(new Scheduler()));
        Button remove = new Button(RecordPlugin.getResourceByName("schedule_remove"));
        remove.setOnAction(event -> {
            Scheduler selected = table.getSelectionModel().getSelectedItem();
            // With nothing selected the list stays unchanged.
            if (selected != null) {
                items.remove(selected);
            }
        });
        HBox buttons = new HBox(5, add, remove);
        buttons.setPadding(new Insets(5, 0, 0, 0));
        getChildren().addAll(table, buttons);
    }

    public ObservableList<Scheduler> getItems() {
        return table.getItems();
    }

    private TableColumn<Scheduler, Scheduler> column(String titleKey, double width) {
        TableColumn<Scheduler, Scheduler> column = new TableColumn<>(RecordPlugin.getResourceByName(titleKey));
        // The row itself is the cell value, so each editor can read and write all of the row's
        // fields.
        column.setCellValueFactory(features -> new ReadOnlyObjectWrapper<>(features.getValue()));
        column.setPrefWidth(width);
        column.setSortable(false);
        return column;
    }

    /** One check box per constant, kept in step with the row's list. */
    private static <E extends Enum<E>> FlowPane toggles(E[] values, List<E> selected) {
        FlowPane pane = new FlowPane(6, 2);
        for (E value : values) {
            // Each label is the resource looked up by the constant's name, for example the key
            // "Monday".
            CheckBox box = new CheckBox(RecordPlugin.getResourceByName(value.name()));
            box.setSelected(selected.contains(value));
            box.selectedProperty().addListener((o, was, is) -> {
                // Removing first, then adding only when ticked, keeps each constant in the list at
                // most once. A re-ticked value moves to the end, so the list order follows the
                // clicks rather than the enum.
                selected.remove(value);
                if (is) {
                    selected.add(value);
                }
            });
            pane.getChildren().add(box);
        }
        return pane;
    }

    private static final class SchedulerCell extends TableCell<Scheduler, Scheduler> {
        private final java.util.function.Function<Scheduler, javafx.scene.Node> editor;

        SchedulerCell(java.util.function.Function<Scheduler, javafx.scene.Node> editor) {
            this.editor = editor;
        }

        @Override
        protected void updateItem(Scheduler item, boolean empty) {
            // The super call comes first so the cell records item and empty before the graphic
            // changes.
            super.updateItem(item, empty);
            setText(null);
            // Cells are reused while scrolling, so an empty cell must drop its graphic. A fresh
            // editor is built on every update, which also discards any half-typed time.
            setGraphic(empty || item == null ? null : editor.apply(item));
        }
    }
}
