/*
 * Builds the record plugin's main view and coordinates its parts. These are a restriction panel,
 * three history list controllers for audio samples, positions and messages, a local player, a
 * video panel and a recorder-state bar. Applying a restriction filters only the audio sample list.
 * start and stop are forwarded to the three list controllers. Video panel changes and
 * recorder-state updates are queued with Platform.runLater, so the controller can be driven from
 * non-UI threads. The first split-pane divider is pushed to 1 while no video is shown, and the
 * previous position is restored when a video pane arrives.
 */
package norvivex.plugins.record.view;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import norvivex.dc.common.restriction.Restriction;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.audio.info.AudioSampleInfoService;
import norvivex.plugins.record.datastorage.messages.MessageHistoryService;
import norvivex.plugins.record.datastorage.positions.PositionHistoryService;
import norvivex.plugins.record.settings.Scheduler;
import norvivex.plugins.record.view.list_media.AudioSampleInfoListViewController;
import norvivex.plugins.record.view.list_messages.MessageHistoryListViewController;
import norvivex.plugins.record.view.list_positions.PositionHistoryListViewController;
import norvivex.plugins.record.view.player.LocalPlayerView;
import norvivex.plugins.record.view.restriction.RestrictionViewController;

/**
 * Controller for {@link RecordPluginView}
 */
public class RecordPluginViewController {

    private final RecordPluginView recordPluginView;
    private final RestrictionViewController restrictionViewController;

    private final AudioSampleInfoListViewController audioSampleInfoListViewController;
    private final PositionHistoryListViewController positionHistoryListViewController;
    private final MessageHistoryListViewController messageHistoryListViewController;

    /**
     * Holds at most one video pane at a time. It is empty until setVideoViewPanel receives a
     * non-null pane.
     */
    private final Pane videoViewPanel = new StackPane();
    private final HBox recorderState = new HBox();
    /**
     * Remembers the first divider's position when the video pane is removed, so it can be reused
     * when a new pane arrives. It starts at 0.7.
     */
    private double dividerPosition = 0.7; // saved divider position

    public RecordPluginViewController(AudioSampleInfoService audioSampleInfoService, PositionHistoryService positionHistoryService, MessageHistoryService messageHistoryService) {

        restrictionViewController = new RestrictionViewController();
        audioSampleInfoListViewController = new AudioSampleInfoListViewController(audioSampleInfoService);
        positionHistoryListViewController = new PositionHistoryListViewController(positionHistoryService);
        messageHistoryListViewController = new MessageHistoryListViewController(messageHistoryService);

        // Restrictions chosen in the restriction panel reach only the audio sample list, through
        // onApplyRestriction.
        restrictionViewController.setOnApplyRestrictionAction(this::onApplyRestriction);

        recordPluginView = new RecordPluginView(
                new LocalPlayerView(),
                restrictionViewController.getView(),
                audioSampleInfoListViewController.getView(),
                positionHistoryListViewController.getView(),
                messageHistoryListViewController.getView(),
                videoViewPanel, recorderState);

        // Each time the view becomes visible with no video pane, the divider is moved to 1,
        // leaving no space for the empty video area.
        recordPluginView.visibleProperty().addListener(observable -> {
            if(recordPluginView.isVisible() && videoViewPanel.getChildren().size() == 0){
                recordPluginView.setDividerPositions(1);
            }
        });
    }

    /**
     * The three list controllers are started in the same order in which stop later stops them.
     */
    public void start() {
        audioSampleInfoListViewController.start();
        positionHistoryListViewController.start();
        messageHistoryListViewController.start();
    }

    public void stop() {
        audioSampleInfoListViewController.stop();
        positionHistoryListViewController.stop();
        messageHistoryListViewController.stop();
    }

    public void onApplyRestriction(Restriction<AudioSampleInfo> restriction) {
        audioSampleInfoListViewController.setRestriction(restriction);
    }

    public Node getView() {
        return recordPluginView;
    }

    public void setVideoViewPanel(Pane videoPane) {
        // All changes to the view are queued on the JavaFX application thread.
        Platform.runLater(() -> {
            if (videoPane != null) {
                videoViewPanel.getChildren().clear();
                videoViewPanel.getChildren().add(videoPane);
                // The saved position is restored only when the divider sits collapsed above 0.99,
                // so a position the user set stays as it is. Example: removing video at 0.6 stores
                // 0.6 and moves the divider to 1. The next pane brings it back to 0.6.
                if(recordPluginView.getDividerPositions().length != 0 && recordPluginView.getDividerPositions()[0] > 0.99)
                    recordPluginView.setDividerPositions(dividerPosition);
            } else {
                // The current divider is saved before collapsing. The length check skips saving
                // when the view reports no dividers.
                if(recordPluginView.getDividerPositions().length != 0)
                    dividerPosition = recordPluginView.getDividerPositions()[0];
                videoViewPanel.getChildren().clear(); // clear videoViewPanel
                recordPluginView.setDividerPositions(1);
            }
        });
    }

    public void viewRecorderState(boolean recordAudioEnabled, boolean recordVideoEnabled,
                                  boolean recordChatEnabled, boolean recordGpsEnabled, boolean recordIndoorEnabled) {
        Platform.runLater(() -> {
            // Each enum value is matched to its flag. A value without a case leaves its indicator
            // unchanged.
            for (Scheduler.Services service : Scheduler.Services.values())
                switch(service){
                    case Audio:
                        setStateService(service, recordAudioEnabled);
                        break;
                    case Video:
                        setStateService(service, recordVideoEnabled);
                        break;
                    case Messages:
                        setStateService(service, recordChatEnabled);
                        break;
                    case Gps:
                        setStateService(service, recordGpsEnabled);
                        break;
                    case Indoor:
                        setStateService(service, recordIndoorEnabled);
                        break;
                }
        });
    }

    private void setStateService(Scheduler.Services service, boolean state){
        // The indicator for a service is the child at ordinal + 1, so recorderState needs one
        // leading child followed by one child per service in enum order. Otherwise get throws
        // IndexOutOfBoundsException.
        ObservableList<String> styles = recorderState.getChildren().get(service.ordinal()+1).getStyleClass();
        // Both classes are removed before one is added, so the indicator ends up with exactly one
        // of "on" or "off" however often this is called.
        styles.remove((Object) "on");
        styles.remove((Object) "off");
        styles.add(state ? "on" : "off");
    }
}
