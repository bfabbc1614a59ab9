/*
 * Adds to a number field a menu button that fetches the phone book from the server each time it
 * opens. It lists each contact with a number and writes the picked number into the field.
 */
package norvivex.plugins.phone_book.view;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.component.settings.LabelField;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.phone_book.request.GetPhoneBookRequest;
import norvivex.plugins.sip_bridge.model.VCard;

/**
 * A button below a number field that lists the phone book's contacts; picking one writes its
 * number into the field.
 */
public final class PhoneBookTargetPicker {

    private final MenuButton button = new MenuButton("☎");
    private final LabelField field;

    private PhoneBookTargetPicker(LabelField field) {
        this.field = field;
        // Loads on every opening, so the list follows changes made since the last one.
        button.setOnShowing(e -> load());
    }

    /** The picker, added below the field; null without a field. */
    public static PhoneBookTargetPicker attachTo(LabelField field) {
        if (field == null) {
            return null;
        }
        PhoneBookTargetPicker picker = new PhoneBookTargetPicker(field);
        // The button is added as a child of the field's own node.
        field.getChildren().add(picker.button);
        return picker;
    }

    private void load() {
        GetPhoneBookRequest request = new GetPhoneBookRequest(
                String.format("%s:%d", ConnectionUtil.getHostWithProtocol(), ConnectionUtil.getPort()),
                ConnectionPlugin.getConnectionService().getToken());
        // The list is rebuilt on the JavaFX thread, since the callback may not run there.
        request.setSuccessCallback(vcards -> Platform.runLater(() -> {
            // Cleared first, so opening the menu again does not add duplicate items.
            button.getItems().clear();
            for (VCard vcard : vcards) {
                String number = vcard.getTelOne();
                // Contacts whose first number is null or blank get no item.
                if (number != null && !number.isBlank()) {
                    MenuItem item = new MenuItem(vcard.fn + "  " + number);
                    item.setOnAction(e -> field.setText(number));
                    button.getItems().add(item);
                }
            }
        }));
        request.execute();
    }

    public void setMaxWidth(double width) {
        button.setMaxWidth(width);
    }

    public Node getNode() {
        return button;
    }
}
