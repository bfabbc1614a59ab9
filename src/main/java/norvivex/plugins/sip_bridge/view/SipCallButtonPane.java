/*
 * Shows one call-control box per SIP call in a vertical pane, with the boxes kept in boxMap keyed
 * by call. updateState moves each state change onto the JavaFX thread. An Idle call loses its box,
 * while the ringing, waiting and active states create the box on first sight and then refresh it.
 * Once no box is left, the pane hides and collapses to zero height.
 */
package norvivex.plugins.sip_bridge.view;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.SipCallBridgeController;
import norvivex.plugins.sip_bridge.model.SipCall;
import norvivex.ui.components.SipCallControlBoxNew;

public class SipCallButtonPane extends VBox {
    private final SipCallBridgeController sipCallBridgeController;
    private final Map<SipCall, SipCallControlBoxNew> boxMap;

    public SipCallButtonPane(SipCallBridgeController sipCallBridgeController) {
        this.sipCallBridgeController = sipCallBridgeController;
        boxMap = new HashMap<>();

        VBox.setVgrow(this, Priority.ALWAYS);
    }

    /**
     * States not listed in the switch leave the pane unchanged.
     */
    public void updateState(SipCall sipCall) {
        Platform.runLater(() -> {
            switch (sipCall.getState()) {
                case Idle -> {
                    closeControlPane(sipCall);
                }
                case Active, ChannelWaiting, EmptyWaiting, Income -> {
                    openControlBox(sipCall);
                }
            }
        });
    }

    private void openControlBox(SipCall sipCall) {
        SipBridgePlugin sipBridgePlugin = Globals.SERVICE.
                getPluginManager().getPlugin(SipBridgePlugin.class);
        // Boxes are looked up with SipCall as a HashMap key, so a call keeps a single box only
        // while SipCall's equals and hashCode match across updates.
        SipCallControlBoxNew box = boxMap.get(sipCall);
        if (box == null) {
            // The buttons reach the controller at press time, through the plugin instance looked
            // up when the box is created.
            box = new SipCallControlBoxNew(
                    () -> sipBridgePlugin.getController().acceptCall(sipCall),
                    () -> sipBridgePlugin.getController().rejectCall(sipCall),
                    () -> sipBridgePlugin.getController().stopCall(sipCall)
            );
            boxMap.put(sipCall, box);
            getChildren().add(box);
        }
        box.updateState(sipCall);
        setVisible(true);
    }

    private void closeControlPane(SipCall sipCall) {
        // Reached from updateState already on the FX thread; this second runLater defers the
        // removal to a later pass, after any work queued before it.
        Platform.runLater(() -> {
            SipCallControlBoxNew box = boxMap.remove(sipCall);
            if (box != null) {
                box.clearAnim();
                getChildren().remove(box);
                // Updated after removal so the detached box still receives the final Idle state.
                box.updateState(sipCall);
            }
            if (boxMap.isEmpty()) {
                this.setVisible(false);
                this.setHeight(0.0);
            }
        });
    }
}
