/*
 * Connects the beacon management window with the indoor floor controller that does the work.
 * Requests from the window to parse a CSV file, upload, delete or read beacons are passed on to
 * the floor controller. The floor controller's progress and result callbacks are passed back to
 * the window to update its state and tables. One window instance is created with the controller
 * and kept for its lifetime.
 */
package norvivex.plugins.fplns_indoor.controller;

import java.util.List;

import javafx.collections.ObservableList;

import norvivex.dc.window.NorvivexWindow;
import norvivex.dc.window.WindowController;
import norvivex.plugins.fplns_indoor.view.beacon_management_window.BeaconManagementWindow;
import norvivex.plugins.indoor.beacon.model.FixedBeaconDto;

public class BeaconManagementController extends WindowController {

    private static final String ID_PREFIX = "beacon-management-window";
    private final FplnsIndoorViewController floorController;
    /**
     * Built in the field initializer with this controller, so the window can call back into it;
     * getWindow always returns this same instance.
     */
    private final BeaconManagementWindow beaconManagementWindow = new BeaconManagementWindow(this);

    public BeaconManagementController(FplnsIndoorViewController floorController) {
        this.floorController = floorController;
    }

    @Override
    public String getId() {
        return ID_PREFIX;
    }

    @Override
    public NorvivexWindow getWindow() {
        return beaconManagementWindow;
    }

    /**
     * Pairs with onStartParsing: this method only switches the window into its parsing state,
     * while onStartParsing makes the floor controller parse.
     */
    public void onStartParsingEvent() {
        beaconManagementWindow.onStartParsing();
    }

    public void onStartParsing() {
        // The window itself is handed over so the floor controller can read its input and report
        // back to it.
        floorController.parsing(beaconManagementWindow);
    }

    public void onStartUploadToServer() {
        beaconManagementWindow.onStartUploadToServer();
    }

    public void startUpload(List<FixedBeaconDto> list) {
        floorController.uploadingParsedCSV(list);
    }

    public void onEndParsingEvent() {
        beaconManagementWindow.onStopParsing();
    }

    public void onParsingError(String rows) {
        beaconManagementWindow.onParsingError(rows);
    }

    /**
     * Fills the table of rows parsed from the file, which is separate from the beacon table filled
     * by setTableItems.
     */
    public void showTableParsedRows(ObservableList<FixedBeaconDto> list) {
        beaconManagementWindow.setParsedItems(list);
    }

    public void onStartDownloadFixedBeacon() {
        beaconManagementWindow.onStartDownloadFixedBeacon();
    }

    public void onEndDownloadFixedBeacon() {
        beaconManagementWindow.onEndDownloadFixedBeacon();
    }

    public void setTableItems(ObservableList<FixedBeaconDto> readBeacons) {
        beaconManagementWindow.setTableItems(readBeacons);
    }


    public void onUpdateBeaconEvent(List<FixedBeaconDto> listBeacons) {
        beaconManagementWindow.updateBeaconEvent(listBeacons);
    }

    /**
     * The list comes from the floor controller, not from the window's own tables.
     */
    public ObservableList<FixedBeaconDto> getUploadedBeacons() {
        return floorController.getBeacons();
    }

    public void deletingFixedBeacons(List<FixedBeaconDto> fixedBeacons) {
         floorController.deleteBeacons(fixedBeacons);
    }

    public void onEndUploadBeacons() {
        beaconManagementWindow.onEndUploadToServer();
    }

    public void onStartDeleting() {
        beaconManagementWindow.startDeleting();
    }

    public void onEndDeleting() {
        beaconManagementWindow.endDeleting();
    }

    public void onDisconnect() {
        // Closes the window only while it is showing, so a disconnect while the window is hidden
        // changes nothing.
        if (beaconManagementWindow != null && beaconManagementWindow.isShowing()) {
            beaconManagementWindow.close();
        }
    }
}
