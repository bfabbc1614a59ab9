/*
 * Runs the beacon management for indoor floor plans. It keeps one BeaconManagementController at a
 * time and makes a new one when none exists or its window is closed. Parse, upload, download and
 * delete all follow the same order: signal the start on the calling FX thread, do the file or HTTP
 * work on Globals.EXECUTOR_SERVICE, then use Platform.runLater to update the UI and signal the
 * end. Upload and delete both finish by downloading again, so the fixed-beacon table reflects the
 * server rather than the local request. Every method except getView and getBeacons uses
 * beaconManagement, so openBeaconManagement must run first.
 */
package norvivex.plugins.fplns_indoor.controller;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvException;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

import norvivex.Globals;
import norvivex.plugins.fplns_indoor.view.beacon_management_window.BeaconManagementWindow;
import norvivex.plugins.indoor.beacon.model.FixedBeaconDto;
import norvivex.plugins.indoor.beacon.request.FixedBeaconService;
import norvivex.plugins.maptooljs.repository.restful.RestServices;

/**
 * The indoor floor plans' beacons: opens the beacon management window, parses beacon CSV files
 * (name,mac,major,minor,floor,lat,lon; a first row starting with "name" is a header), uploads the
 * parsed beacons and lists and deletes the server's fixed beacons.
 */
public class FplnsIndoorViewController {

    private static final Logger logger = LoggerFactory.getLogger(FplnsIndoorViewController.class.getName());
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(BeaconManagementWindow.class.getName(), Globals.getLocale());
    /**
     * Six two-digit hex pairs joined by colons, in either case. For example "aa:bb:cc:dd:ee:ff"
     * matches and is stored upper-cased, while a dash-separated MAC is rejected.
     */
    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");

    /**
     * Changed only on the FX thread, by setAll in downloadBeacons.
     */
    private final ObservableList<FixedBeaconDto> beacons = FXCollections.observableArrayList();
    private final FixedBeaconService service = RestServices.create(FixedBeaconService.class);
    private BeaconManagementController beaconManagement;

    /** The button that opens the beacon management. */
    public Node getView() {
        Button open = new Button(BUNDLE.getString("beacons"));
        open.getStyleClass().add("beacon-management-open");
        open.setOnAction(e -> openBeaconManagement());
        return open;
    }

    public void openBeaconManagement() {
        // A window that is still showing is reused, so opening it again only reloads the server
        // list.
        if (beaconManagement == null || !beaconManagement.getWindow().isShowing()) {
            beaconManagement = new BeaconManagementController(this);
            beaconManagement.setTableItems(beaconManagement.getUploadedBeacons());
            Globals.WINDOWS_MANAGER.show(beaconManagement);
        }
        downloadBeacons();
    }

    public ObservableList<FixedBeaconDto> getBeacons() {
        return beacons;
    }

    /** Parses the window's CSV file: the rows read go to the parsed table, the others to the errors. */
    public void parsing(BeaconManagementWindow window) {
        beaconManagement.onStartParsingEvent();
        // The path is read on the FX thread before the background task starts, because the text
        // field belongs to that thread.
        String path = window.getCsvPath();
        Globals.EXECUTOR_SERVICE.execute(() -> {
            List<FixedBeaconDto> rows = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            // If reading fails, including an invalid path from Path.of, readAll yields nothing, no
            // rows are shown and the single message goes to the errors.
            try (Reader reader = Files.newBufferedReader(Path.of(path), StandardCharsets.UTF_8); CSVReader csv = new CSVReader(reader)) {
                List<String[]> lines = csv.readAll();
                for (int i = 0; i < lines.size(); i++) {
                    String[] cells = lines.get(i);
                    // Only the first row can be a header, and the test trims it and ignores case,
                    // so " NAME " is skipped too. A row named "name" later in the file is parsed
                    // as data.
                    if (i == 0 && cells.length > 0 && cells[0].trim().equalsIgnoreCase("name")) {
                        continue;
                    }
                    try {
                        rows.add(parseRow(cells));
                    } catch (IllegalArgumentException bad) {
                        // i + 1 gives the row number as counted in the file, with the header
                        // included, so the first data row after a header is reported as row 2.
                        errors.add(String.format(BUNDLE.getString("row_error"), i + 1, bad.getMessage()));
                    }
                }
            } catch (IOException | CsvException | RuntimeException e) {
                errors.add(e.getMessage() != null ? e.getMessage() : e.toString());
            }
            // Rows and errors reach the window together. With no errors the joined text is "",
            // which clears the error label.
            Platform.runLater(() -> {
                beaconManagement.showTableParsedRows(FXCollections.observableArrayList(rows));
                beaconManagement.onParsingError(String.join("\n", errors));
                beaconManagement.onEndParsingEvent();
            });
        });
    }

    private static FixedBeaconDto parseRow(String[] cells) {
        // Needs exactly seven cells, so a trailing comma gives eight and the message "7 values
        // expected, 8 found".
        if (cells.length != 7) {
            throw new IllegalArgumentException("7 values expected, " + cells.length + " found");
        }
        String name = cells[0].trim();
        String mac = cells[1].trim();
        if (name.isEmpty()) {
            throw new IllegalArgumentException("no name");
        }
        if (!MAC.matcher(mac).matches()) {
            throw new IllegalArgumentException("bad MAC " + mac);
        }
        // The accepted ranges are: major and minor 0 to 65535, floor -99 to 999, latitude up to 90
        // either side of zero and longitude up to 180.
        return new FixedBeaconDto(name, mac.toUpperCase(), number(cells[2], "major", 0, 65535), number(cells[3], "minor", 0, 65535),
                number(cells[4], "floor", -99, 999), coordinate(cells[5], "lat", 90), coordinate(cells[6], "lon", 180));
    }

    private static int number(String cell, String what, int min, int max) {
        try {
            // Non-numeric and out-of-range values reach the same message below; for example, a
            // major of "70000" gives "bad major 70000".
            int value = Integer.parseInt(cell.trim());
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new IllegalArgumentException("bad " + what + " " + cell.trim());
    }

    private static double coordinate(String cell, String what, double limit) {
        try {
            double value = Double.parseDouble(cell.trim());
            // NaN fails this test and so does infinity, so parseDouble's "NaN" and "Infinity" are
            // rejected like any other bad value.
            if (Math.abs(value) <= limit) {
                return value;
            }
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new IllegalArgumentException("bad " + what + " " + cell.trim());
    }

    public void uploadingParsedCSV(List<FixedBeaconDto> list) {
        beaconManagement.onStartUploadToServer();
        Globals.EXECUTOR_SERVICE.execute(() -> {
            // The response is not inspected; call logs any failure, and the end event and the
            // reload happen either way.
            call(() -> service.uploadBeacons(new FixedBeaconService.Beacons(list)).execute());
            Platform.runLater(() -> {
                beaconManagement.onEndUploadBeacons();
                downloadBeacons();
            });
        });
    }

    /** Loads the server's fixed beacons into the list. */
    public void downloadBeacons() {
        beaconManagement.onStartDownloadFixedBeacon();
        Globals.EXECUTOR_SERVICE.execute(() -> {
            Response<?> response = call(() -> service.getBeacons().execute());
            // Retrofit gives a null body for an error status, so a failed request or an unexpected
            // body becomes an empty list. That empty list then clears the table.
            List<FixedBeaconDto> read = response != null && response.body() instanceof FixedBeaconService.Beacons list
                    && list.getBeacons() != null ? list.getBeacons() : List.of();
            Platform.runLater(() -> {
                beacons.setAll(read);
                beaconManagement.onUpdateBeaconEvent(read);
                beaconManagement.onEndDownloadFixedBeacon();
            });
        });
    }

    public void deleteBeacons(List<FixedBeaconDto> list) {
        beaconManagement.onStartDeleting();
        // The ids are collected before the background task starts, so later changes to the
        // selection do not affect the request.
        List<Integer> ids = list.stream().map(FixedBeaconDto::getId).toList();
        Globals.EXECUTOR_SERVICE.execute(() -> {
            call(() -> service.deleteBeacons(new FixedBeaconService.Ids(ids)).execute());
            Platform.runLater(() -> {
                beaconManagement.onEndDeleting();
                downloadBeacons();
            });
        });
    }

    /** Closes the window when the connection goes. */
    public void onDisconnect() {
        if (beaconManagement != null) {
            beaconManagement.onDisconnect();
        }
    }

    /**
     * Lets Retrofit's execute, which throws IOException, be passed as a lambda.
     */
    private interface Call {
        Response<?> execute() throws IOException;
    }

    /** The answer, or null when the request failed (logged). */
    private static Response<?> call(Call call) {
        try {
            Response<?> response = call.execute();
            // An error status is only logged and the response is still returned; the callers then
            // see a null body.
            if (response.code() >= 400) {
                logger.warn("Beacon request failed: HTTP {}", response.code());
            }
            return response;
        } catch (IOException | RuntimeException e) {
            logger.warn("Beacon request failed: {}", e.toString());
            return null;
        }
    }
}
