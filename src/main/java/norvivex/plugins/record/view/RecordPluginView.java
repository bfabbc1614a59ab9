/*
 * Lays out the whole record screen from views that are built elsewhere and passed in. It also
 * fills the recorder-state box with one label per service, which is addressed by position, and
 * wires the Export button to a dialog limited to audio, GPS and messages. The left side stacks the
 * top bar over the tabs, and the video pane sits on the right of the split.
 */
package norvivex.plugins.record.view;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.export.ExportDialogBuilder;
import norvivex.plugins.record.settings.Scheduler;
import norvivex.plugins.record.view.player.LocalPlayerView;

/**
 * The record view: the player and the recorder-state indicators on top, the audio samples (with
 * their filter), positions and messages in tabs, and the video pane on the right.
 */
public class RecordPluginView extends SplitPane {

    public RecordPluginView(LocalPlayerView localPlayerView, Node restrictionView, Node audioSampleInfoListView,
                            Node positionHistoryView, Node messageHistoryView, Pane videoViewPanel, HBox recorderState) {
        getStyleClass().add("record-plugin-view");
        // The indicator of a service is child ordinal + 1, after the title.
        recorderState.getChildren().add(new Label(RecordPlugin.getResourceByName("recording_state")));
        for (Scheduler.Services service : Scheduler.Services.values()) {
            Label indicator = new Label(RecordPlugin.getResourceByName(service.name()));
            // Every indicator starts with the "off" style class.
            indicator.getStyleClass().addAll("recorder-state-indicator", "off");
            recorderState.getChildren().add(indicator);
        }
        recorderState.setSpacing(6);
        recorderState.setAlignment(Pos.CENTER_LEFT);
        Button export = new Button(RecordPlugin.getResourceByName("export"));
        export.getStyleClass().add("record-export-button");
        // Video and Indoor are not offered for export.
        export.setOnAction(event -> ExportDialogBuilder.buildExportDialog(new Scheduler.Services[]{
                Scheduler.Services.Audio, Scheduler.Services.Gps, Scheduler.Services.Messages}));
        HBox top = new HBox(20, localPlayerView, recorderState, export);
        top.setAlignment(Pos.CENTER_LEFT);
        top.setPadding(new Insets(4));

        // The audio filter sits above the audio table in the first tab.
        VBox audio = new VBox(restrictionView, audioSampleInfoListView);
        TabPane tabs = new TabPane(
                tab(Scheduler.Services.Audio, audio),
                tab(Scheduler.Services.Gps, positionHistoryView),
                tab(Scheduler.Services.Messages, messageHistoryView));
        VBox.setVgrow(tabs, Priority.ALWAYS);
        getItems().addAll(new VBox(top, tabs), videoViewPanel);
        // A divider position of 1 puts the divider at the right edge, giving the left side all the
        // space it can take and leaving the video pane at its minimum width.
        setDividerPositions(1);
    }

    private static Tab tab(Scheduler.Services service, Node content) {
        Tab tab = new Tab(RecordPlugin.getResourceByName(service.name()), content);
        // The tabs cannot be closed, so all three histories stay reachable.
        tab.setClosable(false);
        return tab;
    }
}
