/*
 * Builds the beacon management window as one column: CSV path and parse button, parsed table,
 * error label, upload button, then the server's fixed beacons with a delete button and status
 * label. The buttons only forward to the BeaconManagementController, and the controller calls the
 * on and set methods back to show progress and results. busy and done form a pair: busy disables
 * parse and delete and shows a status text, and done clears it. The upload button has its own
 * rule: it is enabled when a parse ends with at least one row and disabled again when an upload
 * starts.
 */
package norvivex.plugins.fplns_indoor.view.beacon_management_window;

import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.Globals;
import norvivex.dc.window.Frame;
import norvivex.dc.window.NorvivexWindow;
import norvivex.plugins.fplns_indoor.controller.BeaconManagementController;
import norvivex.plugins.indoor.beacon.model.FixedBeaconDto;

/**
 * The beacon management window: a beacon CSV file is parsed (its rows and errors shown) and
 * uploaded; the server's fixed beacons are listed and the selected ones deleted.
 */
public class BeaconManagementWindow extends NorvivexWindow {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(BeaconManagementWindow.class.getName(), Globals.getLocale());

    private final TextField csvPath = new TextField();
    /**
     * Both tables are built in field initializers, before the constructor body runs, and the
     * constructor then attaches their handlers.
     */
    private final TableView<FixedBeaconDto> parsed = table("parsed-beacons");
    private final TableView<FixedBeaconDto> fixed = table("fixed-beacons");
    private final Label errors = new Label();
    private final Label status = new Label();
    private final Button parse = new Button(BUNDLE.getString("parse"));
    private final Button upload = new Button(BUNDLE.getString("upload"));
    private final Button delete = new Button(BUNDLE.getString("delete"));

    public BeaconManagementWindow(BeaconManagementController controller) {
        Frame frame = new Frame(false, true);
        setScene(new Scene(frame));
        setTitle(BUNDLE.getString("title"));
        getFrame().setStageTitle(BUNDLE.getString("title"));
        csvPath.setId("beacon-csv-path");
        csvPath.setPromptText(BUNDLE.getString("csv_path"));
        parse.setId("beacon-parse");
        parse.setOnAction(e -> controller.onStartParsing());
        upload.setId("beacon-upload");
        // Starts disabled, because nothing has been parsed yet.
        upload.setDisable(true);
        // List.copyOf takes a snapshot, so clearing the parsed table after the upload does not
        // change the list being sent.
        upload.setOnAction(e -> controller.startUpload(List.copyOf(parsed.getItems())));
        delete.setId("beacon-delete");
        // The selection is copied when pressed, because the later reload replaces the items and
        // the selection with them. An empty selection sends an empty list.
        delete.setOnAction(e -> controller.deletingFixedBeacons(List.copyOf(fixed.getSelectionModel().getSelectedItems())));
        // Multiple selection lets several beacons be deleted in one request.
        fixed.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        errors.setId("beacon-parse-errors");
        errors.setWrapText(true);
        status.setId("beacon-status");
        HBox.setHgrow(csvPath, Priority.ALWAYS);
        VBox content = new VBox(8, new HBox(8, csvPath, parse), parsed, errors, upload,
                new Label(BUNDLE.getString("fixed_beacons")), fixed, new HBox(8, delete, status));
        content.setStyle("-fx-padding: 12;");
        setContent(content);
        getFrame().setPrefSize(760, 640);
        // Runs after the preferred size is set, so the stage opens at 760 by 640.
        sizeToScene();
        setupIcons();
    }

    /**
     * Both tables get the same seven columns, in the order of the CSV fields.
     */
    private static TableView<FixedBeaconDto> table(String id) {
        TableView<FixedBeaconDto> table = new TableView<>();
        table.setId(id);
        table.setPrefHeight(180);
        table.getColumns().add(column("name", FixedBeaconDto::getName));
        table.getColumns().add(column("mac", FixedBeaconDto::getMac));
        table.getColumns().add(column("major", FixedBeaconDto::getMajor));
        table.getColumns().add(column("minor", FixedBeaconDto::getMinor));
        table.getColumns().add(column("floor", FixedBeaconDto::getFloor));
        table.getColumns().add(column("lat", FixedBeaconDto::getLat));
        table.getColumns().add(column("lon", FixedBeaconDto::getLon));
        return table;
    }

    private static TableColumn<FixedBeaconDto, Object> column(String key, Function<FixedBeaconDto, Object> value) {
        // The header comes from the bundle key "column_" plus the key, for example "column_mac"; a
        // missing key throws MissingResourceException.
        TableColumn<FixedBeaconDto, Object> column = new TableColumn<>(BUNDLE.getString("column_" + key));
        // Each cell holds a fixed value rather than a bound property, so a beacon changed in place
        // is not redrawn. Only replacing the items refreshes the table.
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(value.apply(data.getValue())));
        return column;
    }

    /** The CSV file to parse, as typed. */
    public String getCsvPath() {
        return csvPath.getText();
    }

    public void onStartParsing() {
        busy("parsing");
        // Errors from the previous parse are cleared when a new parse starts.
        errors.setText("");
    }

    public void onStopParsing() {
        done();
        // If every row failed, the parsed table is empty and upload stays disabled.
        upload.setDisable(parsed.getItems().isEmpty());
    }

    /** The rows that could not be parsed, one per line. */
    public void onParsingError(String rows) {
        errors.setText(rows);
    }

    public void setParsedItems(ObservableList<FixedBeaconDto> list) {
        parsed.setItems(list);
    }

    public void onStartUploadToServer() {
        busy("uploading");
        upload.setDisable(true);
    }

    public void onEndUploadToServer() {
        done();
        // The parsed table gets a fresh empty list, and upload stays disabled until the next parse
        // ends with rows.
        parsed.setItems(FXCollections.observableArrayList());
    }

    public void onStartDownloadFixedBeacon() {
        busy("downloading");
    }

    public void onEndDownloadFixedBeacon() {
        done();
    }

    public void setTableItems(ObservableList<FixedBeaconDto> beacons) {
        // Replaces the table's list object, while updateBeaconEvent copies new contents into
        // whatever list is set.
        fixed.setItems(beacons);
    }

    /** The fixed beacons changed: the list shows them. */
    public void updateBeaconEvent(List<FixedBeaconDto> beacons) {
        fixed.getItems().setAll(beacons);
    }

    public void startDeleting() {
        busy("deleting");
    }

    public void endDeleting() {
        done();
    }

    /**
     * Upload is left alone here, because its state depends on the parsed rows.
     */
    private void busy(String key) {
        status.setText(BUNDLE.getString(key));
        parse.setDisable(true);
        delete.setDisable(true);
    }

    private void done() {
        status.setText("");
        parse.setDisable(false);
        delete.setDisable(false);
    }
}
