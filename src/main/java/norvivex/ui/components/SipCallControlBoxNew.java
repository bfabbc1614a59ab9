/*
 * A row for one bridge call whose buttons only run the three callbacks given to the constructor;
 * it holds no call itself. Each updateState redraws the labels and buttons from a SipCall. It also
 * starts or stops a fade that pulses the box while the call rings and a one-second clock that
 * refreshes the duration while the call is active.
 */
package norvivex.ui.components;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.model.SipCall;

/**
 * Control box of one SIP, TETRA or LXR call: the remote number and the call state, accept and
 * reject while it rings, hang-up otherwise. A ringing call blinks; an active call shows its
 * duration.
 */
public class SipCallControlBoxNew extends HBox {

    private final Label numberLabel = new Label();
    private final Label stateLabel = new Label();
    private final Button acceptButton = new Button(SipBridgePlugin.getResourceByName("accept"));
    private final Button rejectButton = new Button(SipBridgePlugin.getResourceByName("reject"));
    private final Button stopButton = new Button(SipBridgePlugin.getResourceByName("hang_up"));

    /**
     * Fades from 1.0 to 0.4 in 600 ms and back, so one bright-dim-bright pulse takes 1.2 s.
     */
    private final FadeTransition blink = new FadeTransition(Duration.millis(600), this);
    private final Timeline clock;
    /**
     * Wall-clock time in ms when the call was first seen Active; 0 means no active period is being
     * timed.
     */
    private long activeSince = 0;

    public SipCallControlBoxNew(Runnable accept, Runnable reject, Runnable stop) {
        getStyleClass().add("sip-call-control-box");
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(8);

        numberLabel.getStyleClass().add("sip-call-number");
        stateLabel.getStyleClass().add("sip-call-state");
        VBox text = new VBox(numberLabel, stateLabel);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        acceptButton.getStyleClass().add("sip-call-accept");
        rejectButton.getStyleClass().add("sip-call-reject");
        stopButton.getStyleClass().add("sip-call-stop");
        acceptButton.setOnAction(e -> accept.run());
        rejectButton.setOnAction(e -> reject.run());
        stopButton.setOnAction(e -> stop.run());
        for (Button b : new Button[]{acceptButton, rejectButton, stopButton}) {
            // Binding managed to visible makes a hidden button give up its space, so the remaining
            // buttons close up to the right of the spacer.
            b.managedProperty().bind(b.visibleProperty());
        }
        getChildren().addAll(text, spacer, acceptButton, rejectButton, stopButton);

        blink.setFromValue(1.0);
        blink.setToValue(0.4);
        blink.setAutoReverse(true);
        blink.setCycleCount(Animation.INDEFINITE);
        clock = new Timeline(new KeyFrame(Duration.seconds(1), e -> showDuration()));
        clock.setCycleCount(Animation.INDEFINITE);
    }

    /**
     * Shows the call's current state; must run on the FX thread.
     */
    public void updateState(SipCall call) {
        numberLabel.setText(call.getCallType() + " " + call.getSipNumber());
        SipCall.SipCallState state = call.getState();
        boolean ringing = state == SipCall.SipCallState.Income;
        acceptButton.setVisible(ringing);
        rejectButton.setVisible(ringing);
        // Hang-up shows in every state other than ringing and idle.
        stopButton.setVisible(!ringing && state != SipCall.SipCallState.Idle);

        if (ringing) {
            blink.play();
        } else {
            blink.stop();
            // Stopping a fade leaves the box at whatever opacity it had reached, so it is reset to
            // full.
            setOpacity(1.0);
        }
        if (state == SipCall.SipCallState.Active) {
            // Only the first Active update records the start and starts the clock; later Active
            // updates keep the running time.
            if (activeSince == 0) {
                activeSince = System.currentTimeMillis();
                clock.play();
            }
            // Drawn now, so the label does not wait for the first clock tick.
            showDuration();
        } else {
            clock.stop();
            activeSince = 0;
            // The enum name in lower case gives the resource key; for example, Income reads
            // "call_state_income".
            stateLabel.setText(SipBridgePlugin.getResourceByName("call_state_" + state.name().toLowerCase()));
        }
    }

    /**
     * Stops the blinking and the duration clock.
     */
    public void clearAnim() {
        blink.stop();
        clock.stop();
        setOpacity(1.0);
    }

    private void showDuration() {
        // Example: 125 000 ms since the start gives 125 s and "02:05". Minutes do not wrap into
        // hours, so 3 700 s reads "61:40".
        long sec = (System.currentTimeMillis() - activeSince) / 1000;
        stateLabel.setText(String.format("%02d:%02d", sec / 60, sec % 60));
    }
}
