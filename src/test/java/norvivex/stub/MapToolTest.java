// The map tool run by the real application against the stand-in server (stubs/) and the stand-in map
// program (stubs/bin): the program starts, gets all zones, and its zone edits reach the server and
// come back to it; field users sharing their location are in its user list; indoor beacons are managed;
// the program stops with the console.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.lookupInWindows;
import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import norvivex.Globals;
import norvivex.dc.MainWindowController;
import norvivex.dc.core.AppDriver;
import norvivex.plugins.indoor.beacon.model.FixedBeaconDto;
import norvivex.plugins.maptooljs.MapToolJSPlugin;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MapToolTest {
    /**
     * Parent folder for the console home created below; shared by all tests.
     */
    @TempDir
    static Path temp;
    private static Path home;
    private static StubServer server;
    private static MapToolJSPlugin plugin;

    @BeforeAll
    static void startStandInsAndOpenTheMapTool() throws Exception {
        // The map program gets the console's folder, here with a space, as its log folder.
        home = Files.createDirectories(temp.resolve("console home"));
        // The console finds the map program's script in the bin folder of a local run.
        System.setProperty("NORVIVEX_LOCAL_RUN", "true");
        // Resolved against the working directory of the test run, so the property holds an
        // absolute path.
        System.setProperty("norvivex.BIN_FOLDER", Path.of("stubs/bin").toAbsolutePath().toString());
        int port = StubServer.start(0);
        server = StubServer.running();
        AppDriver.start("-hd", home.toString(), "-u", "dispatcher1", "-p", "dispatcher1",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        // Presses OK on the certificate dialog; the wait ends once such a dialog was found and
        // answered.
        waitUntil(() -> onFx(MapToolTest::trustCertificate), 60);
        waitUntil(() -> MainWindowController.getInstance() != null && server.received.contains("GET /actions/events/subscribe/sse"), 60);
        plugin = Globals.SERVICE.getPluginManager().getPlugin(MapToolJSPlugin.class);
        // The map tool's plugin must be enabled before `openMapTool` is called.
        waitUntil(plugin::isEnabled, 20);
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    @Order(1)
    void theMapProgramStartsGetsTheMapUiAndAllZones() throws Exception {
        onFx(() -> {
            plugin.openMapTool();
            return null;
        });
        // The map program logs every message it gets from the console with the "console<" prefix.
        // This waits for the nested type 1/1/3 message that is expected to carry the zones.
        waitUntil(() -> log().contains("console< {\"type\":1,\"body\":{\"type\":1,\"body\":{\"type\":3,"), 60);
        assertTrue(log().contains("map UI 200 Map tool"));
        assertTrue(log().contains("\"itemName\":\"Depot\"") && log().contains("\"itemName\":\"Harbour\""));
    }

    @Test
    @Order(2)
    void zoneEditsOfTheMapProgramReachTheServerAndComeBack() throws Exception {
        command("zone-add Yard 48.1,16.1 48.1,16.2 48.2,16.2");
        // The new zone is expected under id 3 on the server.
        waitUntil(() -> server.mapZones.zones.containsKey(3), 10);
        // The created zone must come back from the console to the program, which logs it under the
        // type 1/1/1 message.
        waitUntil(() -> log().contains("console< {\"type\":1,\"body\":{\"type\":1,\"body\":{\"type\":1,\"body\":{\"itemName\":\"Yard\""), 10);
        assertEquals("Yard", server.mapZones.zones.get(3).get("itemName").getAsString());

        // "send" passes a raw message on to the console. Inner type 2 updates zone 3, here
        // renaming it to "Yard 2".
        command("send {\"type\":1,\"body\":{\"type\":1,\"body\":{\"type\":2,\"body\":{\"id\":3,\"itemName\":\"Yard 2\",\"properties\":{}}}}}");
        waitUntil(() -> "Yard 2".equals(server.mapZones.zones.get(3).get("itemName").getAsString()), 10);
        // Inner type 7 sets which entities may use zone 3. The stored JSON is compared as text, so
        // order and spacing matter.
        command("send {\"type\":1,\"body\":{\"type\":1,\"body\":{\"type\":7,\"body\":{\"id\":3,\"permitted_entities\":[{\"type\":\"user\",\"id\":2}]}}}}");
        waitUntil(() -> String.valueOf(server.mapZones.zones.get(3).get("permitted_entities")).equals("[{\"type\":\"user\",\"id\":2}]"), 10);

        command("zone-delete 3");
        waitUntil(() -> !server.mapZones.zones.containsKey(3), 10);
        // After the server deletes zone 3, the console tells the program with a type 5 message
        // carrying the id 3.
        waitUntil(() -> log().contains("console< {\"type\":1,\"body\":{\"type\":1,\"body\":{\"type\":5,\"body\":3}}}"), 10);

        command("send {\"type\":1,\"body\":{\"type\":1,\"body\":{\"type\":8,\"body\":[{\"itemName\":\"Lot\",\"properties\":{}}]}}}");
        // After the type 8 message carrying one zone, the server holds exactly that zone, Lot, and
        // nothing else.
        waitUntil(() -> server.mapZones.zones.size() == 1
                && "Lot".equals(server.mapZones.zones.values().iterator().next().get("itemName").getAsString()), 10);
    }

    @Test
    @Order(3)
    void waypointsAndDetailedMapsOfTheMapProgramReachTheServerWithTheMapsFile() throws Exception {
        // The second-level type 2 addresses waypoints. The program's "lat" reaches the server as
        // "latitude", as the assertion on waypoint 1 shows.
        command("send {\"type\":1,\"body\":{\"type\":2,\"body\":{\"type\":1,\"body\":{\"name\":\"Gate\",\"lat\":48.2,\"lon\":16.37}}}}");
        waitUntil(() -> server.mapZones.waypoints.items.size() == 1, 10);
        assertEquals(48.2, server.mapZones.waypoints.items.get(1).get("latitude").getAsDouble());
        // A type 5 message with body 1 removes waypoint 1 again.
        command("send {\"type\":1,\"body\":{\"type\":2,\"body\":{\"type\":5,\"body\":1}}}");
        waitUntil(() -> server.mapZones.waypoints.items.isEmpty(), 10);

        // A 3-byte file stands in as the plan image; its bytes must be uploaded with the detailed
        // map.
        Path image = Files.write(home.resolve("plan.png"), new byte[]{1, 2, 3});
        command("send {\"type\":1,\"body\":{\"type\":3,\"body\":{\"type\":1,\"body\":{\"name\":\"Plan\",\"north\":48.21,\"filepath\":\"" + image + "\"}}}}");
        waitUntil(() -> server.mapZones.detailedMaps.items.size() == 1, 10);
        String fileId = server.mapZones.detailedMaps.items.get(1).get("fileId").getAsString();
        assertEquals(3, server.files.get(FileStore.PATH + "/" + fileId).length);
        waitUntil(() -> log().contains("\"name\":\"Plan\""), 10);
        command("send {\"type\":1,\"body\":{\"type\":3,\"body\":{\"type\":5,\"body\":1}}}");
        waitUntil(() -> server.mapZones.detailedMaps.items.isEmpty() && server.files.get(FileStore.PATH + "/" + fileId) == null, 10);
    }

    @Test
    @Order(4)
    void fieldUsersSharingTheirLocationAppearMoveAndLeaveTheUserList() throws Exception {
        server.command("share field-unit-1 on");
        server.command("zone-move field-unit-1 48.5 16.5");
        // The program logs its user list as "users: {name=lat,lon}", so each move shows up as a
        // new line.
        waitUntil(() -> log().contains("users: {field-unit-1=48.5,16.5}"), 10);
        assertTrue(plugin.getSharedUserListManager().getSharedUsers().stream().anyMatch(user -> user.getName().equals("field-unit-1")));
        server.command("zone-move field-unit-1 48.6 16.4");
        waitUntil(() -> log().contains("users: {field-unit-1=48.6,16.4}"), 10);
        server.command("share field-unit-1 off");
        // With sharing off, the user leaves both the program's list and the plugin's shared-user
        // list.
        waitUntil(() -> log().contains("users: {}"), 10);
        assertTrue(plugin.getSharedUserListManager().getSharedUsers().isEmpty());
    }

    @Test
    @Order(5)
    void beaconCsvIsParsedUploadedListedAndTheSelectedDeleted() throws Exception {
        // A header and four rows. Counting the header as row 1, row 4 (Lift) has a bad MAC and row
        // 5 (Door) has 6 of the 7 values, so only Hall and Stairs parse.
        Path csv = Files.writeString(home.resolve("beacons.csv"), "name,mac,major,minor,floor,lat,lon\n"
                + "Hall,aa:bb:cc:dd:ee:01,1,10,0,48.2081,16.3721\nStairs,AA:BB:CC:DD:EE:02,1,11,1,48.2082,16.3722\n"
                + "Lift,zz,1,12,1,48.2,16.3\nDoor,AA:BB:CC:DD:EE:04,1,13,1,48.2\n");
        onFx(() -> {
            plugin.getFplnsIndoorViewController().openBeaconManagement();
            return null;
        });
        // The beacon window opens asynchronously, so the test waits until its parse button exists
        // and is enabled.
        waitUntil(() -> onFx(() -> lookupInWindows("#beacon-parse") != null && !lookupInWindows("#beacon-parse").isDisabled()), 10);
        onFx(() -> {
            ((TextField) lookupInWindows("#beacon-csv-path")).setText(csv.toString());
            ((Button) lookupInWindows("#beacon-parse")).fire();
            return null;
        });
        waitUntil(() -> onFx(() -> table("#parsed-beacons").getItems().size() == 2), 10);
        // The error label holds one line per rejected row.
        assertEquals("Row 4: bad MAC zz\nRow 5: 7 values expected, 6 found", onFx(() -> ((Label) lookupInWindows("#beacon-parse-errors")).getText()));

        onFx(() -> {
            ((Button) lookupInWindows("#beacon-upload")).fire();
            return null;
        });
        // The server stores the two uploaded beacons under ids 1 and 2, and the window's list must
        // show both.
        waitUntil(() -> server.mapZones.beacons.items.size() == 2 && onFx(() -> table("#fixed-beacons").getItems().size() == 2), 10);
        // Hall's lower-case MAC "aa:bb:cc:dd:ee:01" reaches the server in upper case.
        assertEquals("AA:BB:CC:DD:EE:01", server.mapZones.beacons.items.get(1).get("mac").getAsString());
        onFx(() -> {
            // The first row is beacon 1, so after the delete only id 2 is left.
            table("#fixed-beacons").getSelectionModel().select(0);
            ((Button) lookupInWindows("#beacon-delete")).fire();
            return null;
        });
        waitUntil(() -> server.mapZones.beacons.items.keySet().equals(java.util.Set.of(2))
                && onFx(() -> table("#fixed-beacons").getItems().size() == 1), 10);
    }

    @SuppressWarnings("unchecked")
    private static TableView<FixedBeaconDto> table(String selector) {
        // The cast is unchecked; callers pass only the selectors of the beacon tables.
        return (TableView<FixedBeaconDto>) lookupInWindows(selector);
    }

    @Test
    @Order(6)
    void theMapProgramStopsWithTheConsole() throws Exception {
        // The program started in test 1 must still be running before it is stopped.
        waitUntil(() -> mapProgramRuns(), 5);
        plugin.getExternalProgramController().stop();
        waitUntil(() -> !mapProgramRuns(), 10);
    }

    /**
     * Looks for a live descendant process whose command line names MapProgram.java. A process with
     * no readable command line counts as "".
     */
    private static boolean mapProgramRuns() {
        return ProcessHandle.current().descendants()
                .anyMatch(process -> process.isAlive() && process.info().commandLine().orElse("").contains("MapProgram.java"));
    }

    private static String log() throws Exception {
        Path log = home.resolve("map-program.log");
        // Returns "" until the program has created its log, so the waits can poll from the start.
        return Files.exists(log) ? Files.readString(log) : "";
    }

    private static void command(String line) throws Exception {
        Files.writeString(home.resolve("map-program.in"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static boolean trustCertificate() {
        // Works on a copy of the window list, so windows that open or close during the loop do not
        // change it.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                pane.getButtonTypes().stream().filter(type -> type.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                        .map(type -> (Button) pane.lookupButton(type)).findFirst().orElseThrow().fire();
                return true;
            }
        }
        return false;
    }
}
