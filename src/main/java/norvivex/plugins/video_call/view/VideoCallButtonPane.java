/*
 * Shows video call controls in a vertical box and maps each call to the control box it is shown
 * in. updateState moves state changes onto the JavaFX thread. Ringing or Initiated opens a control
 * box, and Idle releases it. hide clears only the visible children and keeps the map, so showing
 * again puts the tracked boxes back.
 */
package norvivex.plugins.video_call.view;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.layout.VBox;

import norvivex.plugins.video_call.VideoCallController;
import norvivex.plugins.video_call.model.MultiTypeCall;
import norvivex.plugins.video_call.model.VideoCallState;
import norvivex.ui.components.VideoCallControlBoxNew;

public class VideoCallButtonPane extends VBox {

    private final Map<MultiTypeCall, VideoCallControlBoxNew> callItemsMap = new HashMap<>();
    private VideoCallController controller;

    public void updateState(MultiTypeCall videoCall) {
        // The state is read on the caller's thread before runLater, so the switch acts on the
        // state at the time of the call.
        VideoCallState state = videoCall.getState();

        Platform.runLater(() -> {
            VideoCallControlBoxNew callItem = callItemsMap.get(videoCall);

            if (callItem != null) {
                callItem.updateState(videoCall);
            }

            switch (state) {
                case Idle:
                    if (callItem != null) {
                        callItem.clearAnim();
                    }
                    closeControlPane(videoCall);
                    break;
                case Ringing:
                case Initiated:
                    openControlBox(videoCall);
                    break;
                default:
                    break;
            }

        });
    }

    private void openControlBox(MultiTypeCall videoCall) {
        // A call that is already tracked is ignored, so repeated Ringing/Initiated updates do not
        // add boxes.
        if (!callItemsMap.containsKey(videoCall)) {
            VideoCallControlBoxNew callItem;

            // An existing first-child control box is reused rather than a second one being added,
            // so several calls can map to the same box.
            if (getChildren().size() > 0 && getChildren().get(0) instanceof VideoCallControlBoxNew) {
                callItem = (VideoCallControlBoxNew) getChildren().get(0);
                callItem.updateState(videoCall);
            } else {
                callItem = new VideoCallControlBoxNew(controller);
                getChildren().add(callItem);
            }

            callItemsMap.put(videoCall, callItem);
            setVisible(true);
        }
    }

    private void closeControlPane(MultiTypeCall videoCall) {
        // Queued as a further runLater, so the removal happens in a later pass of the FX thread
        // than the state update that asked for it.
        Platform.runLater(() -> {
            VideoCallControlBoxNew callItem = callItemsMap.remove(videoCall);
            if (callItem != null) {
                callItem.clearAnim();
            }
            // The node leaves the pane only when no call is tracked any more, because a shared box
            // may still serve other calls.
            if (callItemsMap.isEmpty()) {
                getChildren().remove(callItem);
            }
        });
    }

    public boolean callControlIsExists() {
        // Also true when the pane is hidden but calls are still tracked.
        return !getChildren().isEmpty() || !callItemsMap.isEmpty();
    }

    public void setController(VideoCallController controller) {
        this.controller = controller;
    }

    public void hide(boolean hide) {
        Platform.runLater(() -> {
            if (hide) {
                getChildren().clear();
            } else {
                // Re-adds each tracked box that is missing. The contains check stops a box shared
                // by several calls from being added twice.
                if (!getChildren().containsAll(callItemsMap.values())) {
                    callItemsMap.values().forEach(item -> {
                        if (!getChildren().contains(item)) {
                            getChildren().add(item);
                        }
                    });
                }
            }
        });
    }
}
