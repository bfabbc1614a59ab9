package norvivex.plugins.sip_bridge.view;

import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.plugins.sip_bridge.SipCallBridgeController;
import norvivex.plugins.sip_bridge.data.SipContact;
import norvivex.plugins.sip_bridge.model.SipCall;

/**
 * Dial pad of one telephony: the number field with a backspace button and the 12 keys. Keys
 * and typing only change the number when acceptsChar allows the resulting text. While started,
 * every change of the number reports through checkCallVisible whether it can be called.
 */
public class DialView extends VBox {

    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};

    protected final TextField numberField = new TextField();
    protected final Node numberBox;

    private final Consumer<Boolean> callButtonEnable;
    private final ChangeListener<String> numberListener;

    public DialView(Consumer<Boolean> callButtonEnable, SipCallBridgeController.SIP_CALL_TYPE callType) {
        this.callButtonEnable = callButtonEnable;
        getStyleClass().addAll("dial-view", "dial-view-" + callType.name().toLowerCase());
        setSpacing(5);

        numberField.getStyleClass().add("dial_number");
        numberField.setTextFormatter(new TextFormatter<>(ch -> acceptsChar(ch.getControlNewText()) ? ch : null));
        Button backspace = new Button("\u232B");
        backspace.getStyleClass().add("dial_backspace");
        backspace.setFocusTraversable(false);
        backspace.setOnAction(e -> {
            String text = numberField.getText();
            if (!text.isEmpty()) {
                numberField.deleteText(text.length() - 1, text.length());
            }
        });
        HBox.setHgrow(numberField, Priority.ALWAYS);
        HBox box = new HBox(numberField, backspace);
        box.getStyleClass().add("dial_number_box");
        numberBox = box;

        GridPane pad = new GridPane();
        pad.getStyleClass().add("dial_pad");
        for (int i = 0; i < KEYS.length; i++) {
            String key = KEYS[i];
            Button button = new Button(key);
            button.getStyleClass().add("dial_key");
            button.setFocusTraversable(false);
            button.setMaxWidth(Double.MAX_VALUE);
            GridPane.setHgrow(button, Priority.ALWAYS);
            button.setOnAction(e -> {
                if (acceptsChar(numberField.getText() + key)) {
                    numberField.appendText(key);
                }
            });
            pad.add(button, i % 3, i / 3);
        }
        getChildren().addAll(numberBox, pad);

        numberListener = (obs, oldText, newText) -> checkCallVisible(callButtonEnable);
    }

    public String getDialnumber() {
        return numberField.getText();
    }

    /**
     * Enables the call button for any non-blank number.
     */
    protected void checkCallVisible(Consumer<Boolean> callButtonEnable) {
        callButtonEnable.accept(!numberField.getText().isBlank());
    }

    /**
     * SIP numbers: digits, '+', '.', '#', '*' and ',' between several numbers; whitespace is
     * ignored.
     */
    protected boolean acceptsChar(String candidateText) {
        return candidateText.replaceAll("\\s", "").matches("[0-9+.#*,]*");
    }

    public void putCallData(SipCall call) {
        numberField.setText(call.getSipNumber());
    }

    public void activateDial() {
        numberField.requestFocus();
        numberField.end();
    }

    public void setSipContact(SipContact contact) {
        numberField.setText(contact.getSipNumber());
        activateDial();
    }

    public void start() {
        numberField.textProperty().addListener(numberListener);
        checkCallVisible(callButtonEnable);
    }

    public void stop() {
        numberField.textProperty().removeListener(numberListener);
    }
}
