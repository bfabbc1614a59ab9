/*
 * Builds the TETRA dial panel, which puts a call-type combo box and the inherited number box on
 * one row above the rest of the view. The selected tile mode sets the addressing mode. That mode
 * filters each keystroke, picks the prompt text and decides whether the call button is enabled.
 * getDialnumber joins the selection and the typed address into the number that is sent.
 * putCallData fills the view from an existing call, and reInit picks which tile modes the combo
 * offers from the plugin settings.
 */
package norvivex.plugins.sip_bridge.view;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.core.NorvivexDC;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.SipCallBridgeController;
import norvivex.plugins.sip_bridge.model.AddressingMode;
import norvivex.plugins.sip_bridge.model.SipBridgeSettings;
import norvivex.plugins.sip_bridge.model.SipCall;
import norvivex.plugins.sip_bridge.model.TetraAddressFormatter;
import norvivex.plugins.sip_bridge.model.TetraTileMode;

public class TetraDialView extends DialView {

    private static final Logger logger = LoggerFactory.getLogger(TetraDialView.class.getName());

    private final ComboBox<TetraTileMode> callTypeCombo;

    public TetraDialView(Consumer<Boolean> callButtonEnable) {
        super(callButtonEnable, SipCallBridgeController.SIP_CALL_TYPE.TETRA);

        getStyleClass().add("tetra-view");

        callTypeCombo = new ComboBox<>();

        callTypeCombo.getStyleClass().add("lxr-combo");

        // Fills the combo items from the settings before the default TETRA_NONE selection is made.
        reInit();
        callTypeCombo.getSelectionModel().select(TetraTileMode.TETRA_NONE);

        // Rejects a change by returning null when the resulting text is not acceptable input for
        // the addressing mode. The mode is read on every change, so switching call type changes
        // what can be typed next, but text already in the field is not checked again.
        numberField.setTextFormatter(new TextFormatter<>(ch ->
                TetraAddressFormatter.acceptsInput(addressingMode(), ch.getControlNewText()) ? ch : null));

        // Registered after the initial selection, so the default TETRA_NONE does not set a prompt
        // or run checkCallVisible. Only later user or putCallData selections do.
        callTypeCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            TetraTileMode newMode = (TetraTileMode) newValue;
            if (newMode == null) {
                return;
            }
            // The resource key is built from the mode's name in lower case, so a mode named TETRA
            // looks up "addressing_prompt_tetra".
            numberField.setPromptText(SipBridgePlugin.getResourceByName(
                    "addressing_prompt_" + newMode.getAddressingMode().name().toLowerCase()));
            checkCallVisible(callButtonEnable);
        });

        HBox.setHgrow(numberBox, Priority.ALWAYS);
        HBox.setHgrow(numberField, Priority.ALWAYS);
        HBox.setHgrow(callTypeCombo, Priority.ALWAYS);

        numberField.setMaxWidth(Double.MAX_VALUE);
        callTypeCombo.setMaxWidth(Double.MAX_VALUE);

        HBox hb = new HBox(callTypeCombo, numberBox);
        VBox.setMargin(hb, new Insets(5, 4, 5, 4));
        hb.getStyleClass().add("sip_lxr_top_line");
        hb.setAlignment(Pos.CENTER_LEFT);

        hb.setMaxWidth(Double.MAX_VALUE);

        this.getChildren().add(0, hb);
    }

    @Override
    public String getDialnumber() {
        return composeWireNumber(callTypeCombo.getValue(), numberField.getText());
    }

    /**
     * Null text is treated as empty, and the text is trimmed and stripped of any call-type prefix
     * first, so a prefix the user typed is not sent twice. With no mode selected, " 123 " goes out
     * as the stripped "123" with no prefix added.
     */
    static String composeWireNumber(TetraTileMode mode, String typed) {
        String raw = TetraAddressFormatter.stripCallTypePrefix(typed == null ? "" : typed.trim());
        if (mode == null) {
            return raw;   // no call type selected: send the address as typed
        }
        if (!TetraAddressFormatter.isValid(mode.getAddressingMode(), raw)) {
            // Invalid address: send it unformatted behind the call type prefix
            return mode.getCallTypePrefix() + raw;
        }
        return mode.getCallTypePrefix() + TetraAddressFormatter.format(mode.getAddressingMode(), raw);
    }

    @Override
    protected void checkCallVisible(Consumer<Boolean> callButtonEnable) {
        // The call button tracks validity of the trimmed text as typed, for the current addressing
        // mode.
        callButtonEnable.accept(TetraAddressFormatter.isValid(addressingMode(), numberField.getText().trim()));
    }

    @Override
    protected boolean acceptsChar(String candidateText) {
        return TetraAddressFormatter.acceptsInput(addressingMode(), candidateText);
    }

    /**
     * Falls back to AddressingMode.TETRA when nothing is selected, and also while callTypeCombo is
     * still unassigned during construction.
     */
    private AddressingMode addressingMode() {
        TetraTileMode mode = callTypeCombo == null ? null : callTypeCombo.getValue();
        return mode == null ? AddressingMode.TETRA : mode.getAddressingMode();
    }

    public TetraTileMode getCallType() {
        return callTypeCombo.getSelectionModel().getSelectedItem();
    }

    @Override
    public void putCallData(SipCall call) {
        // Only TETRA calls move the combo to the mode found in the SIP number, and other call
        // types keep the current selection. The address is always shown without its prefix.
        if (call.getCallType() == SipCallBridgeController.SIP_CALL_TYPE.TETRA) {
            callTypeCombo.getSelectionModel().select(TetraTileMode.fromSipNumber(call.getSipNumber()));
        }
        showAddress(TetraAddressFormatter.stripCallTypePrefix(call.getSipNumber()));
    }

    /**
     * Removes the text formatter while setting the text so that a program-supplied address is not
     * rejected by the keystroke filter. The finally block puts the filter back even if setText
     * throws.
     */
    private void showAddress(String address) {
        TextFormatter<?> guard = numberField.getTextFormatter();
        numberField.setTextFormatter(null);
        try {
            numberField.setText(address == null ? "" : address);
        } finally {
            numberField.setTextFormatter(guard);
        }
    }

    /**
     * With SSB enabled every TetraTileMode is offered, and otherwise only the TETRA-only subset.
     */
    public void reInit() {
        if (NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class).isSsbEnabled()) {
            callTypeCombo.getItems().setAll(TetraTileMode.values());
        } else {
            callTypeCombo.getItems().setAll(TetraTileMode.getTetraOnly());
        }
    }

}
