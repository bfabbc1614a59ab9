/*
 * Owns one DeviceInfoModel for a user. The model is given this controller and the user, and calls
 * onUpdate once the answer is in, after which a new dialog is built from the model on the JavaFX
 * thread.
 */
package norvivex.plugins.device_info.mvc;

import javafx.application.Platform;

import norvivex.model.User;

/**
 * Shows the device details of one user: the model asks the user's device through the server, and
 * the dialog opens once the answer has filled the model, since the dialog copies the values while
 * it is built.
 */
public class DeviceInfoController {

    private final DeviceInfoModel model = new DeviceInfoModel();

    public DeviceInfoController(User user) {
        model.setController(this);
        model.setUser(user);
    }

    /** The device answered (on the link's thread): the dialog opens on the JavaFX thread. */
    public void onUpdate() {
        // Each call builds and presents a new dialog; none is reused.
        Platform.runLater(() -> {
            DeviceInfoDialog dialog = new DeviceInfoDialog();
            dialog.setModel(model);
            dialog.present();
        });
    }
}
