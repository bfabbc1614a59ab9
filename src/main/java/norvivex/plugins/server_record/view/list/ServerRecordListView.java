/*
 * Shows the recorder's recording state as a label above a table of server records. Each column
 * turns a record into text once per cell, so a changed record only shows after tableUpdate
 * refreshes the table. tableUpdate also rereads the state, and any thread may call it because it
 * defers the work to the FX thread.
 */
package norvivex.plugins.server_record.view.list;

import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.dc.common.TimeUtils;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.server_record.record.IServerRecord;
import norvivex.plugins.server_record.record.ServerRecordService;

/**
 * The recorder's state above its records: channel, participants, begin, end and the emergency mark.
 */
public class ServerRecordListView extends VBox {
    private final Label state = new Label();
    private final TableView<IServerRecord> tableView = new TableView<>();

    /**
     * The suppressed warning comes from the generic array that the varargs addAll of five columns
     * creates. The list is shown as given, so any sorting must already be in it.
     */
    @SuppressWarnings("unchecked")
    public ServerRecordListView(ObservableList<IServerRecord> records) {
        state.getStyleClass().add("server-record-state");
        tableView.getStyleClass().add("server-record-table");
        tableView.setPlaceholder(new Label(Globals.mBundle.getString("table_placeholder")));
        tableView.getColumns().addAll(
                column("channel_name", record -> record.getChannel() != null ? record.getChannel().getName() : ""),
                column("participants", IServerRecord::getParticipantString),
                column("begin", record -> time(record.getBegin())),
                column("end", record -> time(record.getEnd())),
                column("emergency", record -> record.isEmergency() ? RecordPlugin.getResourceByName("emergency") : ""));
        // The columns fill the table width, and the last column takes what remains.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        tableView.setItems(records);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        getStyleClass().add("server-record-list-view");
        getChildren().addAll(state, tableView);
        // Fills the state label at construction; the text is set later, on the FX thread.
        tableUpdate();
    }

    private static String time(String rfc) {
        // Parses the text to milliseconds and formats it back with TimeUtils; a null time shows as
        // an empty cell.
        return rfc != null ? TimeUtils.toRfcString(TimeUtils.getTimeMillis(rfc)) : "";
    }

    private static TableColumn<IServerRecord, String> column(String key, Function<IServerRecord, String> text) {
        TableColumn<IServerRecord, String> column = new TableColumn<>(RecordPlugin.getResourceByName(key));
        // The property holds a fixed snapshot of the text and is not bound to the record.
        column.setCellValueFactory(cell -> new SimpleStringProperty(text.apply(cell.getValue())));
        return column;
    }

    public TableView<IServerRecord> getTableView() {
        return tableView;
    }

    /** Redraws the rows and shows the recorder's current recording state. */
    public void tableUpdate() {
        Platform.runLater(() -> {
            state.setText(String.format(RecordPlugin.getResourceByName("recorder_state"),
                    RecordPlugin.getResourceByName(ServerRecordService.SERVER_RECORDING_STATE.name())));
            tableView.refresh();
        });
    }
}
