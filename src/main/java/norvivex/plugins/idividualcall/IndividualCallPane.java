/*
 * A JavaFX pane that follows the manager's current call and hides itself when there is none. Each
 * observer callback queues a redraw on the FX thread that reads the manager's call again, so the
 * pane always reflects the latest state and not the call passed to the callback. While the call is
 * ringing it offers accept and decline; in every other state it offers only hang-up.
 */
package norvivex.plugins.idividualcall;

import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Shows the individual call while there is one: the other side, the state and the buttons to
 * accept, decline or hang up.
 */
class IndividualCallPane extends VBox implements IndividualCallObserver {

    private final IndividualCallManager manager;
    private final Label peerLabel = new Label();
    private final Label stateLabel = new Label();
    private final Button acceptButton = new Button(IndividualCallPlugin.getResourceByName("accept"));
    private final Button declineButton = new Button(IndividualCallPlugin.getResourceByName("decline"));
    private final Button hangUpButton = new Button(IndividualCallPlugin.getResourceByName("hang_up"));

    IndividualCallPane(IndividualCallManager manager) {
        this.manager = manager;
        getStyleClass().add("individual-call-pane");
        peerLabel.getStyleClass().add("individual-call-peer");
        stateLabel.getStyleClass().add("individual-call-state");
        // 0 is the manager's accept response; the manager ignores it unless the call is Ringing.
        acceptButton.setOnAction(e -> manager.responseCall(0));
        declineButton.setOnAction(e -> {
            // Declines and clears the ringing call, so callAction(1) below finds no call and also
            // sends reject to the last peer; if the call had stopped ringing, responseCall does
            // nothing and callAction rejects and ends it.
            manager.responseCall(1);
            manager.callAction(1);
        });
        hangUpButton.setOnAction(e -> {
            // endCall clears the call on this side first, so callAction(2) uses the remembered
            // last peer to send the hang-up.
            manager.endCall();
            manager.callAction(2);
        });
        HBox buttons = new HBox(5, acceptButton, declineButton, hangUpButton);
        buttons.setAlignment(Pos.CENTER_LEFT);
        for (Button b : new Button[]{acceptButton, declineButton, hangUpButton}) {
            // A hidden button gives up its space in the row instead of leaving a gap.
            b.managedProperty().bind(b.visibleProperty());
        }
        getChildren().addAll(peerLabel, stateLabel, buttons);
        // The pane as a whole takes no layout space while it has no call to show.
        managedProperty().bind(visibleProperty());
        // Catches a call that already existed before the pane was registered as an observer.
        show(manager.getActiveCall());
    }

    @Override
    public void newIndividualCall(IndividualCall call) {
        // runLater keeps all UI changes on the FX thread, even when the manager calls back from
        // another thread.
        Platform.runLater(() -> show(manager.getActiveCall()));
    }

    @Override
    public void individualCallUpdated(IndividualCall call) {
        Platform.runLater(() -> show(manager.getActiveCall()));
    }

    private void show(IndividualCall call) {
        // A null call hides the pane, and the labels keep their old text until the next call.
        setVisible(call != null);
        if (call == null) {
            return;
        }
        String name = call.getParticipant().getAlias();
        // The alias is shown unless it is null or blank; otherwise the user's name is used.
        peerLabel.setText(name != null && !name.isBlank() ? name : call.getParticipant().getName());
        // The resource key is built from the state name, e.g. Ringing gives "state_ringing"; a
        // missing key shows that key text.
        stateLabel.setText(IndividualCallPlugin.getResourceByName("state_" + call.getState().name().toLowerCase(Locale.ROOT)));
        boolean ringing = call.getState() == IndividualCallState.Ringing;
        acceptButton.setVisible(ringing);
        declineButton.setVisible(ringing);
        hangUpButton.setVisible(!ringing);
    }
}
