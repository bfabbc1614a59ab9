/*
 * A row that shows one MultiTypeCall and sends button presses to a VideoCallController. Its only
 * state is the call field: updateState sets it while redrawing the labels and buttons, and the
 * button handlers read it at click time. A fade pulses the box while the call rings, and clearAnim
 * ends the pulse.
 */
package norvivex.ui.components;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import norvivex.plugins.video_call.VideoCallController;
import norvivex.plugins.video_call.VideoCallPlugin;
import norvivex.plugins.video_call.model.MultiTypeCall;
import norvivex.plugins.video_call.model.VideoCallState;

/**
 * Control box of a video, push-to-video or full-duplex call: its kind and channel and its state,
 * accept and reject while it rings, hang-up otherwise. A ringing call blinks. A new box shows the
 * controller's call; the buttons act on the call shown last.
 */
public class VideoCallControlBoxNew extends HBox {

    private final Label nameLabel = new Label();
    private final Label stateLabel = new Label();
    private final Button acceptButton = new Button(VideoCallPlugin.getResourceByName("accept"));
    private final Button rejectButton = new Button(VideoCallPlugin.getResourceByName("reject"));
    private final Button stopButton = new Button(VideoCallPlugin.getResourceByName("hang_up"));
    private final FadeTransition blink = new FadeTransition(Duration.millis(600), this);
    /**
     * Set only by updateState; it stays null until the first call is shown.
     */
    private MultiTypeCall call;

    public VideoCallControlBoxNew(VideoCallController controller) {
        getStyleClass().add("video-call-control-box");
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(8);
        nameLabel.getStyleClass().add("video-call-name");
        stateLabel.getStyleClass().add("video-call-state");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // The lambdas read the field when clicked, not when they are created.
        acceptButton.setOnAction(e -> controller.accept(call));
        rejectButton.setOnAction(e -> controller.reject(call));
        stopButton.setOnAction(e -> controller.hangUp(call));
        for (Button b : new Button[]{acceptButton, rejectButton, stopButton}) {
            b.managedProperty().bind(b.visibleProperty());
            // Keeping each button at its preferred width makes a narrow row squeeze the other
            // children instead of cutting the button text.
            b.setMinWidth(Region.USE_PREF_SIZE);
        }
        getChildren().addAll(new VBox(nameLabel, stateLabel), spacer, acceptButton, rejectButton, stopButton);

        blink.setFromValue(1.0);
        blink.setToValue(0.4);
        blink.setAutoReverse(true);
        blink.setCycleCount(Animation.INDEFINITE);
        // Without a current call, the labels stay empty until the first updateState.
        if (controller.getCall() != null) {
            updateState(controller.getCall());
        }
    }

    /**
     * Shows the call's current state; must run on the FX thread.
     */
    public void updateState(MultiTypeCall videoCall) {
        call = videoCall;
        VideoCallState state = videoCall.getState();
        // The string form of the kind, prefixed with "kind_", is the resource key, followed by the
        // call's name.
        nameLabel.setText(VideoCallPlugin.getResourceByName("kind_" + videoCall.getKind()) + " " + videoCall.getName());
        // The state name in lower case gives the key; for example, Ringing reads "state_ringing".
        stateLabel.setText(VideoCallPlugin.getResourceByName("state_" + state.name().toLowerCase()));
        boolean ringing = state == VideoCallState.Ringing;
        acceptButton.setVisible(ringing);
        rejectButton.setVisible(ringing);
        // Hang-up shows in every state other than ringing and idle.
        stopButton.setVisible(!ringing && state != VideoCallState.Idle);
        if (ringing) {
            blink.play();
        } else {
            // Any state other than ringing stops the pulse and restores full opacity.
            clearAnim();
        }
    }

    /**
     * Stops the blinking.
     */
    public void clearAnim() {
        blink.stop();
        // A stopped fade keeps the opacity it had reached, so the box is set back to full.
        setOpacity(1.0);
    }
}
