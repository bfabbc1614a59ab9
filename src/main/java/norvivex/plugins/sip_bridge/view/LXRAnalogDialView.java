/*
 * Dial pad for LXR gates, built on DialView: a top line with call type and gate pickers sits above
 * the inherited number input, and a banner below shows gate reports. lxrGateUserReadyTest
 * refreshes the gate list and records whether an active call to the chosen gate exists;
 * isLxrGateUserReady returns that result. Gate reports arrive through updateLxrState,
 * showBusyBanner and showStatusBanner. These may be called from any thread and move their work
 * onto the FX thread, where they set the pending flag and the banner.
 */
package norvivex.plugins.sip_bridge.view;

import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.SipCallBridgeController;
import norvivex.plugins.sip_bridge.model.LxrAddressFormatter;
import norvivex.plugins.sip_bridge.model.SipCall;

/**
 * Dial pad of the LXR (analog radio) gates: call type, gate and subscriber number. A call to the
 * gate is set up first; once it is up ("gate ready") Sel Calls to subscribers are sent on it.
 * A sent Sel Call stays pending until the gate's verdict is shown.
 */
public class LXRAnalogDialView extends DialView {

    public enum LXRType {
        LXR_CALL,
        LXR_ANNOUNCEMENT,
        LXR_FZ_CALL;

        /**
         * Shown by the call-type combo box.
         */
        @Override
        public String toString() {
            // Looks the label up by key, e.g. LXR_FZ_CALL asks for lxr_type_lxr_fz_call.
            return SipBridgePlugin.getResourceByName("lxr_type_" + name().toLowerCase());
        }
    }

    /**
     * What to do on an LXR gate: with initCall the call to the gate is set up, otherwise a Sel
     * Call to lxrNumber is sent on the existing call.
     */
    public static class LxrCallData {
        public final LXRType lxrType;
        public final String lxrGate;
        public final String lxrNumber;
        public final boolean initCall;

        public LxrCallData(LXRType lxrType, String lxrGate, String lxrNumber, boolean initCall) {
            this.lxrType = lxrType;
            this.lxrGate = lxrGate;
            this.lxrNumber = lxrNumber;
            this.initCall = initCall;
        }
    }

    private final ComboBox<LXRType> typeCombo = new ComboBox<>();
    private final ComboBox<User> gateCombo = new ComboBox<>();
    private final Label banner = new Label();
    /**
     * Observable so other controls can follow it; it is set only inside runOnFx, so always on the
     * FX thread.
     */
    private final BooleanProperty selCallPending = new SimpleBooleanProperty(false);
    /**
     * Volatile so a read from another thread sees the last test result; the value goes stale until
     * the test runs again.
     */
    private volatile boolean lxrGateUserReady = false;

    public LXRAnalogDialView(Consumer<Boolean> callButtonEnable) {
        super(callButtonEnable, SipCallBridgeController.SIP_CALL_TYPE.LXR);
        getStyleClass().add("lxr-view");

        typeCombo.getStyleClass().add("lxr-combo");
        typeCombo.getItems().setAll(LXRType.values());
        typeCombo.getSelectionModel().select(LXRType.LXR_CALL);
        // Whether the number is valid depends on the call type, so a type change rechecks the call
        // button.
        typeCombo.valueProperty().addListener((obs, oldType, newType) -> checkCallVisible(callButtonEnable));

        gateCombo.getStyleClass().add("lxr-combo");
        gateCombo.setPromptText(SipBridgePlugin.getResourceByName("lxr_gate"));
        gateCombo.setCellFactory(list -> new GateCell());
        gateCombo.setButtonCell(new GateCell());
        // The pane's call and send buttons follow the chosen gate.
        gateCombo.valueProperty().addListener((obs, oldGate, newGate) ->
                Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class).getDial().checkLxrButtons());

        // Unbounded widths with ALWAYS grow let the two combos share the top line's width.
        typeCombo.setMaxWidth(Double.MAX_VALUE);
        gateCombo.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(typeCombo, Priority.ALWAYS);
        HBox.setHgrow(gateCombo, Priority.ALWAYS);
        HBox top = new HBox(typeCombo, gateCombo);
        top.getStyleClass().add("sip_lxr_top_line");
        top.setAlignment(Pos.CENTER_LEFT);
        VBox.setMargin(top, new Insets(5, 4, 5, 4));

        banner.getStyleClass().add("lxr_banner");
        banner.setWrapText(true);
        banner.setMaxWidth(Double.MAX_VALUE);
        banner.setVisible(false);
        // A hidden banner then takes no space in the layout.
        banner.managedProperty().bind(banner.visibleProperty());

        // Index 0 puts the top line above the children DialView added; the banner goes last.
        getChildren().add(0, top);
        getChildren().add(banner);
    }

    public BooleanProperty selCallPendingProperty() {
        return selCallPending;
    }

    public boolean isSelCallPending() {
        return selCallPending.get();
    }

    /**
     * Refreshes the list of gates (users with msg_plugin "ims_user_message") and checks whether
     * this dispatcher has an established call to the chosen gate.
     */
    public void lxrGateUserReadyTest() {
        User selected = gateCombo.getValue();
        List<User> gates = Globals.SERVICE.getUserManager().getUsers().stream()
                .filter(SipCallBridgeController::UserCheckAsLxrGate)
                .toList();
        // The items are replaced only when the gate list changed, so a repeated test with the same
        // gates leaves the combo and its choice alone. After a replacement the old choice is found
        // again by user id, or cleared when that gate is gone.
        if (!gates.equals(gateCombo.getItems())) {
            gateCombo.getItems().setAll(gates);
            gateCombo.setValue(selected == null ? null
                    : gates.stream().filter(u -> u.getId() == selected.getId()).findFirst().orElse(null));
        }
        // Ready needs a chosen gate, a loaded plugin and controller, and a call for the gate's
        // contact in Active state. Any missing piece gives false, and with no gate chosen the
        // lookup is skipped.
        String gate = getLxrGateUser();
        SipBridgePlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class);
        SipCallBridgeController controller = plugin != null ? plugin.getController() : null;
        SipCall call = controller != null && !gate.isEmpty() ? controller.findLxrCall(gate) : null;
        lxrGateUserReady = call != null && call.getState() == SipCall.SipCallState.Active;
    }

    public boolean isLxrGateUserReady() {
        return lxrGateUserReady;
    }

    /**
     * The SIP contact of the chosen gate, without whitespace; "" when no gate is chosen.
     */
    public String getLxrGateUser() {
        User gate = gateCombo.getValue();
        return gate == null ? "" : SipCallBridgeController.deSpace(gate.getConfigOrDefault("sip_contact", ""));
    }

    /**
     * The subscriber number encoded for the call type, or the typed text when it is not valid.
     */
    @Override
    public String getDialnumber() {
        // encode returns null for text it can't encode, so the raw text is passed on instead.
        String encoded = LxrAddressFormatter.encode(getCallType(), numberField.getText());
        return encoded != null ? encoded : numberField.getText();
    }

    public LXRType getCallType() {
        LXRType type = typeCombo.getValue();
        // A combo without a value counts as an ordinary call.
        return type != null ? type : LXRType.LXR_CALL;
    }

    @Override
    protected void checkCallVisible(Consumer<Boolean> callButtonEnable) {
        // The call button is enabled only for a number that encodes for the current type.
        callButtonEnable.accept(LxrAddressFormatter.encode(getCallType(), numberField.getText()) != null);
    }

    @Override
    protected boolean acceptsChar(String candidateText) {
        // Digits only, at most six: 123456 passes, while 1234567 and 12a are refused. The empty
        // text passes so the field can be cleared.
        return candidateText.matches("\\d{0,6}");
    }

    /**
     * -1: no gate chosen, 1: a Sel Call was sent and its verdict is awaited.
     */
    public void updateLxrState(int state) {
        runOnFx(() -> {
            // Other state values change nothing; both handled states hide any banner left from an
            // earlier Sel Call.
            if (state == -1) {
                selCallPending.set(false);
                banner.setVisible(false);
            } else if (state == 1) {
                selCallPending.set(true);
                banner.setVisible(false);
            }
        });
    }

    public void showBusyBanner(String gateName) {
        runOnFx(() -> {
            selCallPending.set(false);
            // Ends a pending Sel Call and shows the resource text with the gate name filled in,
            // styled lxr_banner_busy.
            showBanner("busy", String.format(SipBridgePlugin.getResourceByName("lxr_busy"), gateName));
        });
    }

    /**
     * Shows a gate report. The verdicts on a Sel Call (2 NACK, 3 ACK, 4 error) end the pending
     * state; 5 is a plain notice (squelch, external bell).
     */
    public void showStatusBanner(int state, String message) {
        runOnFx(() -> {
            // State 5 leaves a pending Sel Call pending. Every state styles the banner by its
            // number, e.g. 3 gives lxr_banner_3.
            if (state >= 2 && state <= 4) {
                selCallPending.set(false);
            }
            showBanner(String.valueOf(state), message);
        });
    }

    @Override
    public void activateDial() {
        lxrGateUserReadyTest();
        super.activateDial();
    }

    /**
     * Takes over the call type, gate and subscriber number of an LXR call.
     */
    @Override
    public void putCallData(SipCall call) {
        LxrCallData data = call.getLxeCallData();
        // A call without LXR data leaves the pad as it is.
        if (data == null) {
            return;
        }
        // Refreshing first means the gate below is searched for in the current gate list.
        lxrGateUserReadyTest();
        if (data.lxrType != null) {
            typeCombo.setValue(data.lxrType);
        }
        String gate = SipCallBridgeController.deSpace(data.lxrGate);
        // The gate is matched by contact or by phone alias, both without spaces; with no match the
        // current gate choice stays.
        if (!gate.isEmpty()) {
            gateCombo.getItems().stream()
                    .filter(u -> gate.equals(SipCallBridgeController.deSpace(u.getConfigOrDefault("sip_contact", "")))
                            || gate.equals(SipCallBridgeController.deSpace(u.getConfigOrDefault("sip_phone_alias", ""))))
                    .findFirst()
                    .ifPresent(gateCombo::setValue);
        }
        // Keeps only digits, e.g. 12-34 5 becomes 12345; a null number clears the field.
        numberField.setText(data.lxrNumber == null ? "" : data.lxrNumber.replaceAll("\\D", ""));
    }

    private void showBanner(String kind, String message) {
        // Drops the previous kind's style. The base lxr_banner class stays because it lacks the
        // trailing underscore.
        banner.getStyleClass().removeIf(c -> c.startsWith("lxr_banner_"));
        banner.getStyleClass().add("lxr_banner_" + kind);
        banner.setText(message);
        banner.setVisible(true);
    }

    private static void runOnFx(Runnable r) {
        // Runs at once on the FX thread, otherwise queues the work there, so reports posted from
        // other threads run in the order they were posted.
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }

    private static class GateCell extends ListCell<User> {
        @Override
        protected void updateItem(User user, boolean empty) {
            super.updateItem(user, empty);
            setText(empty || user == null ? null
                    : user.getAlias() != null && !user.getAlias().isBlank() ? user.getAlias() : user.getName());
        }
    }
}
