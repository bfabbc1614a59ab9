/*
 * Shows the recorded audio samples in a single-selection table and hands the selected sample to
 * the record plugin, where the player's Play button reads it. The caller supplies the list through
 * setItems; the view itself never loads or sorts samples.
 */
package norvivex.plugins.record.view.list_media;

import java.util.Locale;

import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.view.RecordColumns;

/**
 * The table of the recorded audio samples (start, channel, length); the selected one is the
 * record plugin's current sample for the player.
 */
public class AudioSampleInfoListView extends VBox {

    private final TableView<AudioSampleInfo> tableView = new TableView<>();

    public AudioSampleInfoListView() {
        tableView.setEditable(false);
        tableView.setPlaceholder(new Label(Globals.mBundle.getString("table_placeholder")));
        tableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // The columns share the table width, with no spare filler column.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Clearing the selection passes null, which clears the plugin's current sample, so Play
        // then does nothing.
        tableView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                Globals.SERVICE.getPluginManager().getPlugin(RecordPlugin.class).setSelectedAudioSampleInfo(newValue));
        tableView.getColumns().add(RecordColumns.column("date_time", a -> RecordColumns.dateTime(a.getStartTimestamp())));
        tableView.getColumns().add(RecordColumns.column("channel_name", a -> RecordColumns.channelName(a.getToChannelId())));
        tableView.getColumns().add(RecordColumns.column("duration_column",
                a -> String.format(Locale.ROOT, "%.1f s", a.getDuration() / 1000.0)));
        tableView.getStyleClass().add("record-table");
        VBox.setVgrow(tableView, Priority.ALWAYS);
        getChildren().add(tableView);
        getStyleClass().add("record-list-view");
        // The view grows to fill both a VBox parent and an HBox parent.
        VBox.setVgrow(this, Priority.ALWAYS);
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    public TableView<AudioSampleInfo> getTableView() {
        return tableView;
    }

    public void setItems(ObservableList<AudioSampleInfo> items) {
        tableView.setItems(items);
    }
}
