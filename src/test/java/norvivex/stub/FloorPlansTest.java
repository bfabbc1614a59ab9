// The map tool's floor plans run by the real application against the stand-in server (stubs/): the
// fplns config and its images are downloaded, calibrated and cached, a second start reads the cache,
// and an edit from the map tool uploads the new config and image and deletes the old files.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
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
import norvivex.plugins.maptooljs.MapToolJSPlugin;
import norvivex.plugins.maptooljs.buildingsservice.FloorPlansFileJSONRepository;
import norvivex.plugins.maptooljs.buildingsservice.FloorPlansService;
import norvivex.plugins.maptooljs.buildingsservice.FloorPlansService.DownloadStat;
import norvivex.plugins.maptooljs.buildingsservice.model.entity.FloorPlanEntity;

/**
 * The tests share one running application, one home directory and one StubServer, so their order
 * matters: test 2 reads the fplns config that test 1's edit uploaded and deletes one image named
 * in it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FloorPlansTest {
    /**
     * Being static, this temp directory serves every test and is passed to the application as its
     * -hd directory, so the disk cache written during test 1 is the one later FloorPlansService
     * instances read.
     */
    @TempDir
    static Path home;
    /**
     * Kept so the tests can inspect what the server received, the files it holds and its settings.
     */
    private static StubServer server;

    @BeforeAll
    static void startStandInAndConsole() throws Exception {
        // Port 0 lets StubServer pick a free port; the port it returns is what the application is
        // told to use with -sp.
        int port = StubServer.start(0);
        server = StubServer.running();
        AppDriver.start("-hd", home.toString(), "-u", "dispatcher1", "-p", "dispatcher1",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        // The waits follow the start-up order: a stage exists, then the certificate dialog is
        // confirmed, then the main window controller exists.
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        // trustCertificate returns false while no dialog shows, so this keeps polling on the FX
        // thread until a dialog has appeared and been confirmed.
        waitUntil(() -> onFx(FloorPlansTest::trustCertificate), 60);
        waitUntil(() -> MainWindowController.getInstance() != null, 60);
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    @Order(1)
    void floorPlansAreCachedCalibratedAndAnEditReplacesTheServerFiles() throws Exception {
        MapToolJSPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(MapToolJSPlugin.class);
        // Right after start the service can still be null or still downloading, so both are waited
        // for before any floor is read.
        waitUntil(() -> plugin.getFloorPlansService() != null && plugin.getFloorPlansService().getState() == DownloadStat.READY, 30);
        List<FloorPlanEntity> floors = plugin.getFloorPlansService().getFloorPlans(1);
        // The list order is asserted too: depot-1 must come before depot-0 for building 1.
        assertEquals(List.of("depot-1", "depot-0"), floors.stream().map(FloorPlanEntity::getFloorPlanId).toList());
        // These values check that the calibration metadata from the served config reached the
        // entity, including the third calibration point.
        assertEquals(4.0, floors.get(0).getCalibrationMetadata().getWidth());
        assertEquals(3.0, floors.get(0).getCalibrationMetadata().getCalibrationPoints()[2].getY());
        assertEquals(48.208, floors.get(0).getCalibrationMetadata().getCalibrationPoints()[2].getLat());

        // A second start reads the disk cache: nothing is fetched again.
        long fetched = server.received.stream().filter(line -> line.startsWith("GET /api/files/")).count();
        // The count above is taken before this service starts, so any image request it makes would
        // raise the count checked below.
        FloorPlansService second = new FloorPlansService();
        second.checkAndUpdateMaptoolFloorPlansFileJSON();
        waitUntil(() -> second.getState() == DownloadStat.READY, 10);
        // Both floors must carry image bytes of the expected length, which here can only come from
        // the disk cache.
        assertEquals(2, second.getFloorPlans(1).stream().filter(floor -> floor.getImageBytes().length == 73).count());
        assertEquals(fetched, server.received.stream().filter(line -> line.startsWith("GET /api/files/")).count());

        // The map tool deletes the first floor and adds a roof with its image.
        String oldConfig = server.setting("fplns");
        // The key is built the way server.files stores it, FileStore.PATH plus "/" plus the file
        // id, so its removal can be observed.
        String oldImage = FileStore.PATH + "/" + floors.get(0).getFileId();
        // The same bytes are sent in the edit and later compared with what the server stored.
        byte[] png = FloorPlansTest.class.getResourceAsStream("/stub-floor-plan.png").readAllBytes();
        // The edit is a type-4 body inside a type-1 envelope; it deletes depot-1 and adds the roof
        // floor with its image as a base64 data URL.
        plugin.onExternalMessage("{\"type\":1,\"body\":{\"type\":4,\"body\":{\"floor_plans_deleting\":[\"depot-1\"],"
                + "\"floors_update\":[{\"id\":\"roof\",\"building_id\":1,\"name\":\"Roof\",\"floor\":2,"
                + "\"image_base64\":\"data:image/png;base64," + Base64.getEncoder().encodeToString(png) + "\"}]}}}");
        // Both the config setting changing and the deleted floor's image disappearing must happen
        // before the new config is read.
        waitUntil(() -> !oldConfig.equals(server.setting("fplns")) && server.files.get(oldImage) == null, 10);
        // The old config file is removed only after the new one has replaced the setting, so it is
        // waited for on its own.
        waitUntil(() -> server.files.get(FileStore.PATH + "/" + oldConfig) == null, 10);
        String config = new String(server.files.get(FileStore.PATH + "/" + server.setting("fplns")), StandardCharsets.UTF_8);
        assertTrue(config.contains("\"id\":\"roof\"") && config.contains("\"id\":\"depot-0\"") && !config.contains("depot-1"), config);
        // The greedy prefix runs to the last "id":"roof" and the lazy part takes the first file_id
        // after it; for …"id":"roof",…,"file_id":"abc1"… the result is abc1.
        String roofImage = config.replaceAll(".*\"id\":\"roof\".*?\"file_id\":\"(\\w+)\".*", "$1");
        assertArrayEquals(png, server.files.get(FileStore.PATH + "/" + roofImage));
        // The client's own copy of the fplns setting must follow the server's new value.
        assertEquals(server.setting("fplns"), Globals.SERVICE.getServerManager().getConfig("fplns"));
        assertNull(plugin.getFloorPlansService().getFloorPlansJSON());
    }

    @Test
    @Order(2)
    void aFloorWhoseImageIsMissingOnTheServerDoesNotKeepTheFloorPlansFromBecomingReady() throws Exception {
        // One floor's image is gone from the server's file store, and nothing is cached locally.
        String config = new String(server.files.get(FileStore.PATH + "/" + server.setting("fplns")), StandardCharsets.UTF_8);
        // The lazy prefix stops at the first "id" key, so this is the first floor in the config;
        // "building_id" and "file_id" do not match because the key must start right after a quote.
        String floorId = config.replaceAll(".*?\"id\":\"([\\w-]+)\".*", "$1");
        // This takes the first file_id in the config; the assertion at the end relies on it
        // belonging to the floor found above.
        String imageId = config.replaceAll(".*?\"file_id\":\"(\\w+)\".*", "$1");
        // assertTrue fails here if no file had that key, which would mean the regex picked a wrong
        // id.
        assertTrue(server.files.remove(FileStore.PATH + "/" + imageId), config);
        // Without the local cache, the new service has to download every image and so meets the
        // missing one.
        new FloorPlansFileJSONRepository().remove();

        FloorPlansService service = new FloorPlansService();
        service.checkAndUpdateMaptoolFloorPlansFileJSON();
        waitUntil(() -> service.getState() == DownloadStat.READY, 10);
        // The floor is still to be downloaded; its error answer was not taken as its image.
        List<String> notDownloaded = service.getDownloadImageQueue().stream().map(FloorPlanEntity::getFloorPlanId).toList();
        // READY was reached even though one image failed, and the failed floor stays queued
        // instead of holding the error response as its image.
        assertTrue(notDownloaded.contains(floorId), floorId + " not in " + notDownloaded);
    }

    /**
     * Runs on the FX thread; the window list is copied because firing the button can close the
     * dialog and change the live list. orElseThrow fails if the dialog has no OK_DONE button.
     */
    private static boolean trustCertificate() {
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
