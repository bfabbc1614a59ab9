// The route list run by the real application against the stand-in server (stubs/): the field
// terminals with their route configs, filters, hidden users, column settings and a group talk.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.click;
import static norvivex.dc.core.AppDriver.lookupInWindows;
import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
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
import norvivex.plugins.route_list.RouteListPlugin;
import norvivex.plugins.route_list.list.RouteUserWrapper;

/**
 * Tests run in order because later ones depend on the route list left open, the selection and the
 * hidden state set by earlier ones.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RouteListTest {
    /**
     * The JUnit temporary directory serves as the application's home, passed through -hd.
     */
    @TempDir
    static Path home;
    private static StubServer server;
    private static RouteListPlugin plugin;

    /**
     * Starts the stub server, launches the real application with its login and server arguments,
     * confirms the certificate dialog, and waits for the main window and the plugin. It then opens
     * the route list from its toolbar button and waits until the table exists. Every wait is given
     * in seconds.
     */
    @BeforeAll
    static void startStandInAndOpenTheRouteList() throws Exception {
        int port = StubServer.start(0);
        server = StubServer.running();
        norvivex.dc.core.AppDriver.start("-hd", home.toString(), "-u", "dispatcher1", "-p", "dispatcher1",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        // trustCertificate is retried until a dialog has been found and confirmed.
        waitUntil(() -> onFx(RouteListTest::trustCertificate), 60);
        waitUntil(() -> MainWindowController.getInstance() != null, 60);
        plugin = Globals.SERVICE.getPluginManager().getPlugin(RouteListPlugin.class);
        waitUntil(() -> plugin.isEnabled(), 20);
        onFx(() -> {
            plugin.getToolbarButton().fire();
            return null;
        });
        waitUntil(() -> onFx(() -> table() != null), 10);
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    @Order(1)
    void fieldTerminalsOnARouteAreListedOnlineFirstAndFollowTheirConfigs() throws Exception {
        // Rows read "name blk rt run veh". At first, only the three online terminals with a route
        // are listed.
        waitUntil(() -> rows().equals(List.of("bus-7 B2 7 1 V-118", "bus-12 B7 12 3 V-204", "tram-3 T1 3 9 T-31")), 10);
        // The stub pushes a new config to bus-12, so its rt and run change to 14 and 5.
        server.command("field-config bus-12 rl_rt=14 rl_run=5");
        waitUntil(() -> rows().get(1).equals("bus-12 B7 14 5 V-204"), 10);

        // Off: the offline terminal (listed after the online ones), then those without a route.
        clickFx(() -> (button("button_offline_filter")));
        waitUntil(() -> rows().size() == 4 && rows().get(3).startsWith("bus-40 "), 10);
        // Turning the route filter off adds depot-car, whose route fields all show 0. The offline
        // bus-40 stays last.
        clickFx(() -> (button("button_filter")));
        waitUntil(() -> rows().equals(List.of("bus-7 B2 7 1 V-118", "bus-12 B7 14 5 V-204", "depot-car 0 0 0 0", "tram-3 T1 3 9 T-31",
                "bus-40 B9 40 2 V-311")), 10);
    }

    @Test
    @Order(2)
    void selectedUsersComeFirstAndTalkInAGroupCall() throws Exception {
        // Selecting tram-3 moves it to the top and sets the counter to 1.
        clickFx(() -> (row("tram-3")));
        waitUntil(() -> rows().get(0).startsWith("tram-3 "), 10);
        assertEquals("1", onFx(() -> ((Label) table().getScene().lookup(".counter")).getText()));
        Button talk = onFx(() -> button("group_talk"));
        assertFalse(onFx(talk::isDisabled));
        onFx(() -> {
            talk.fire();
            return null;
        });
        // The group talk must make the stub create a channel named "Group talk #…" and put tram-3
        // in it.
        waitUntil(() -> server.data.channels.stream().anyMatch(channel -> channel.name.startsWith("Group talk #")
                && channel.id == server.data.userByName("tram-3").channelId), 10);
    }

    @Test
    @Order(3)
    void hiddenUsersMoveToTheirTabAndBack() throws Exception {
        // Hides the still-selected tram-3, which also clears the counter to 0.
        clickFx(() -> (button("button_hide_user")));
        waitUntil(() -> rows().stream().noneMatch(row -> row.startsWith("tram-3 ")), 10);
        assertEquals("0", onFx(() -> ((Label) table().getScene().lookup(".counter")).getText()));
        // The hidden-users tab lists only tram-3. Hiding it again there brings it back, and the
        // title caption returns to the main list.
        clickFx(() -> (caption("hidden_users")));
        waitUntil(() -> rows().size() == 1 && rows().get(0).startsWith("tram-3 "), 10);
        clickFx(() -> (row("tram-3")));
        clickFx(() -> (button("button_hide_user")));
        waitUntil(() -> rows().isEmpty(), 10);
        clickFx(() -> (caption("title")));
        waitUntil(() -> rows().stream().anyMatch(row -> row.startsWith("tram-3 ")), 10);
    }

    @Test
    @Order(4)
    void columnSettingsHideAColumn() throws Exception {
        // The settings dialog is found in any window. The vehicle column's box is toggled, the
        // first button is fired, and the dialog must close.
        clickFx(() -> (button("button_settings")));
        waitUntil(() -> onFx(() -> lookupInWindows(".route-list-settings") != null), 10);
        onFx(() -> {
            Node settings = lookupInWindows(".route-list-settings");
            settings.lookupAll(".check-box").stream().map(CheckBox.class::cast)
                    .filter(box -> box.getText().equals(RouteListPlugin.getResourceByName("column_rl_veh"))).findFirst().orElseThrow().fire();
            settings.lookupAll(".button").stream().map(Button.class::cast).findFirst().orElseThrow().fire();
            return null;
        });
        waitUntil(() -> onFx(() -> lookupInWindows(".route-list-settings") == null), 10);
        // Only rl_veh is hidden; rl_run must stay visible.
        assertFalse(onFx(() -> table().getColumns().stream().filter(c -> c.getId().equals("rl_veh")).findFirst().orElseThrow().isVisible()));
        assertTrue(onFx(() -> table().getColumns().stream().filter(c -> c.getId().equals("rl_run")).findFirst().orElseThrow().isVisible()));
    }

    /**
     * Fetches the node and clicks it within one FX call, so the lookup and the click see the same
     * scene state.
     */
    private static void clickFx(java.util.concurrent.Callable<Node> node) throws Exception {
        onFx(() -> {
            click(node.call());
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static TableView<RouteUserWrapper> table() {
        // Looked up across all windows by id. It is null until the route list is shown, which the
        // setup waits for.
        return (TableView<RouteUserWrapper>) lookupInWindows("#routeListTable");
    }

    /** The rows as "name blk rt run veh". */
    private static List<String> rows() throws Exception {
        return onFx(() -> {
            List<String> rows = new ArrayList<>();
            for (RouteUserWrapper w : table().getItems()) {
                rows.add(String.join(" ", w.getName(), w.rlBlkProperty().get(), w.rlRtProperty().get(), w.rlRunProperty().get(), w.rlVehProperty().get()));
            }
            return rows;
        });
    }

    /**
     * layout() forces the row cells to exist before the lookup. The row is matched by its item's
     * name.
     */
    private static Node row(String name) {
        table().layout();
        return table().lookupAll(".table-row-cell").stream().map(node -> (TableRow<?>) node)
                .filter(row -> row.getItem() instanceof RouteUserWrapper w && w.getName().equals(name)).findFirst().orElseThrow();
    }

    private static Button button(String key) {
        // Button texts carry a leading space before the resource string, so the lookup adds one.
        String text = " " + RouteListPlugin.getResourceByName(key);
        return plugin.getView().lookupAll(".button").stream().map(Button.class::cast)
                .filter(button -> text.equals(button.getText())).findFirst().orElseThrow();
    }

    private static Node caption(String key) {
        return plugin.getView().lookupAll(".caption").stream()
                .filter(label -> RouteListPlugin.getResourceByName(key).equals(((Label) label).getText())).findFirst().orElseThrow();
    }

    /**
     * Fires the OK_DONE button of the first showing dialog. The window list is copied because
     * firing may close a window. Returns false when no dialog is showing, so waitUntil tries
     * again.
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
