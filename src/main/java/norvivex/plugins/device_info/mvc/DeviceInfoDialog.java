/*
 * Builds and shows a non-modal JavaFX dialog that lists six device properties: battery, charger,
 * signal, services, GPS and bluetooth. Each property is one grid row holding an icon, a localized
 * caption and the value. Call setModel before present, because present builds the grid through
 * createPanel and fillPanel, which read the DeviceInfo held by the model at that moment. The
 * labels get the text read at build time, and nothing in this class updates them afterwards. Icons
 * are SVG path strings taken from a shared bundle, each wrapped in a centered box.
 */
package norvivex.plugins.device_info.mvc;

import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;

import norvivex.Globals;
import norvivex.plugins.device_info.DeviceInfoStuff;
import norvivex.plugins.device_info.data.DeviceInfo;

public class DeviceInfoDialog extends Dialog {

    /**
     * Null until setModel is called, and fillPanel dereferences it without a check, so present
     * fails with a NullPointerException if no model was set.
     */
    DeviceInfoModel model;

    public void setModel(DeviceInfoModel model) {
        this.model = model;
    }

    /**
     * Sets the title, stylesheet, close button, content and window icon, then calls show(), which
     * returns at once instead of waiting for the dialog to close as showAndWait would.
     */
    public void present() {

        // ----------------------------------------
        // dialog details
        // ----------------------------------------

        setTitle(DeviceInfoStuff.RESOURCE_BUNDLE.getString("dialog_title"));

        // ----------------------------------------
        // css stylesheet
        // ----------------------------------------

        getDialogPane().getStylesheets().add(
                getClass().getResource("/css/NorvivexTheme.css").toExternalForm());

        // ----------------------------------------
        // dialog button
        // ----------------------------------------

        ButtonType closeButtonType = new ButtonType(Globals.mBundle.getString("close"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        // A button with CANCEL_CLOSE data is what lets a JavaFX Dialog be closed, both by this
        // button and by the window's own close control; a dialog with no cancel-type button cannot
        // be closed that way.
        getDialogPane().getButtonTypes().addAll(closeButtonType);

        // ----------------------------------------
        // dialog content
        // ----------------------------------------

        getDialogPane().setContent(createPanel());

        // ----------------------------------------
        // icon
        // ----------------------------------------

        Stage stage = (Stage) getDialogPane().getScene().getWindow();
        // The dialog pane already sits in the dialog's own stage before show(), so the window icon
        // is set before the dialog first appears.
        stage.getIcons().add(new Image(getClass().getResource("/img/norvivex-tab-icon-30x30.png").toString()));

        // ----------------------------------------
        // show dialog
        // ----------------------------------------

        show();
    }

    private GridPane createPanel() {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("deviceInfoGrid");
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(5, 5, 5, 5));

        fillPanel(grid);

        return grid;
    }

    private void fillPanel(GridPane grid) {
        DeviceInfo deviceInfo = model.getDeviceInfo();
        ResourceBundle res = DeviceInfoStuff.RESOURCE_BUNDLE;

        // battery
        HBox iconItem = createIconPath(Globals.SVG_BUNDLE.getString("DID_propertyBattery"));
        // Rows start at 1, leaving row 0 empty. Column 0 holds the icon, column 1 the caption and
        // column 2 the value. The caption format appends a colon and a space, so a caption such as
        // "Battery" is shown as "Battery: ".
        grid.add(iconItem, 0, 1);
        Label batteryLabel = new Label(String.format("%s: ", res.getString("property_battery_label")));
        grid.add(batteryLabel, 1, 1);
        Label batteryValue = new Label(deviceInfo.getBattery());
        grid.add(batteryValue, 2, 1);

        // charger
        iconItem = createIconPath(Globals.SVG_BUNDLE.getString("DID_propertyCharger"));
        grid.add(iconItem, 0, 2);
        Label chargerLabel = new Label(String.format("%s: ", res.getString("property_charger_label")));
        grid.add(chargerLabel, 1, 2);
        Label chargerValue = new Label(deviceInfo.getCharger());
        grid.add(chargerValue, 2, 2);

        // signal
        iconItem = createIconPath(Globals.SVG_BUNDLE.getString("DID_propertySignal"));
        grid.add(iconItem, 0, 3);
        Label signalLabel = new Label(String.format("%s: ", res.getString("property_signal_label")));
        // Only the signal caption gets an id, which lets the stylesheet style that one label apart
        // from the other captions.
        signalLabel.setId("deviceSignalLabel");
        grid.add(signalLabel, 1, 3);
        Label signalValue = new Label(deviceInfo.getSignal());
        grid.add(signalValue, 2, 3);

        // services
        iconItem = createIconPath(Globals.SVG_BUNDLE.getString("DID_propertyService"));
        grid.add(iconItem, 0, 4);
        Label servicesLabel = new Label(String.format("%s: ", res.getString("property_services_label")));
        grid.add(servicesLabel, 1, 4);
        Label servicesValue = new Label(deviceInfo.getServices());
        grid.add(servicesValue, 2, 4);

        // gps
        iconItem = createIconPath(Globals.SVG_BUNDLE.getString("DID_propertyGPS"));
        grid.add(iconItem, 0, 5);
        Label gpsLabel = new Label(String.format("%s: ", res.getString("property_gps_label")));
        grid.add(gpsLabel, 1, 5);
        Label gpsValue = new Label(deviceInfo.getGPS());
        grid.add(gpsValue, 2, 5);

        // bluetooth
        iconItem = createIconPath(Globals.SVG_BUNDLE.getString("DID_propertyBluetooth"));
        grid.add(iconItem, 0, 6);
        Label bluetoothLabel = new Label(String.format("%s: ", res.getString("property_bluetooth_label")));
        grid.add(bluetoothLabel, 1, 6);
        Label bluetoothValue = new Label(deviceInfo.getBluetooth());
        grid.add(bluetoothValue, 2, 6);
    }

    /**
     * Turns an SVG path string into a centered icon node with a fixed light fill; the "iconPath"
     * style class is added by IconPath so the stylesheet can also target these paths.
     */
    private HBox createIconPath(String shape) {
        SVGPath svgPath = new IconPath();
        svgPath.setContent(shape);
        svgPath.setFill(Color.web("#fafafa"));

        HBox hBox = new HBox();
        hBox.getChildren().add(svgPath);
        hBox.setAlignment(Pos.CENTER);

        return hBox;
    }

    /**
     * Exists only to give every icon path the "iconPath" style class as it is constructed.
     */
    private class IconPath extends SVGPath {
        public IconPath() {
            getStyleClass().add("iconPath");
        }
    }
}
