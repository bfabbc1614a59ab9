// The issue tracker (OFS) run by the real application against the stand-in's Redmine (stubs/):
// the view with its reference data, the issue list, the editor, deleting, teams.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.click;
import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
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
import norvivex.model.User;
import norvivex.plugins.ofsV3.OfsV3Plugin;
import norvivex.plugins.ofsV3.redmine.RedmineManager;
import norvivex.plugins.ofsV3.redmine.bean.RedmineGroup;
import norvivex.plugins.ofsV3.redmine.bean.RedmineIssue;
import norvivex.plugins.ofsV3.view.OfsV3PluginView;
import norvivex.plugins.ofsV3.view.bar.OFSBarGroup;
import norvivex.plugins.ofsV3.view.issue.editor.OFSIssueView;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OfsJobsTest {
    @TempDir
    static Path home;
    private static StubServer server;
    private static OfsV3Plugin plugin;
    private static int port;

    @BeforeAll
    static void startStandInAndApplication() throws Exception {
        port = StubServer.start(0);
        server = StubServer.running();
        AppDriver.start("-hd", home.toString(), "-u", "dispatcher1", "-p", "dispatcher1",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        waitUntil(() -> onFx(OfsJobsTest::confirmDialog), 60);
        plugin = Globals.SERVICE.getPluginManager().getPlugin(OfsV3Plugin.class);
        waitUntil(() -> MainWindowController.getInstance() != null && plugin.isEnabled() && plugin.getView() != null, 60);
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    @Order(1)
    void theViewLoadsTheReferenceDataShowsTheTeamsAndFillsTheTable() throws Exception {
        onFx(() -> {
            plugin.getToolbarButton().fire();
            return null;
        });
        waitUntil(() -> onFx(() -> AppDriver.isShown(view()) && rows().size() == 3), 30);
        assertEquals(List.of("Patrol team", "Night shift"),
                onFx(() -> groups().getMainListUI().getItems().stream().map(RedmineGroup::getName).toList()));
        RedmineManager manager = RedmineManager.getInstance();
        assertEquals("DC 127.0.0.1:" + port, manager.getHostProject().getName());
        assertEquals(List.of("Patrol reports"), manager.getHostSubprojects().stream().map(p -> p.getName()).toList());
        // Only the custom fields of this server (id 0) are kept.
        assertEquals(List.of("Location"), manager.getHostCustomFields().stream().map(f -> f.getName()).toList());
        assertEquals("Radio 4711 reports low signal", onFx(() -> rows().get(1).getSubject()));
    }

    @Test
    @Order(2)
    void theListIsSortedAndFilteredByTheServerAndShowsTheChildrenOfAnIssue() throws Exception {
        onFx(() -> {
            TableColumn<RedmineIssue, ?> subject = column("subject");
            subject.setSortType(TableColumn.SortType.DESCENDING);
            view().getOfsTable().getTable().getSortOrder().setAll(subject);
            return null;
        });
        waitUntil(() -> onFx(() -> ids(rows())).equals(List.of(1003L, 1002L, 1001L)), 10);
        onFx(() -> {
            TextField subject = view().getOfsFilter().getSubjectField();
            subject.setText("RADIO");
            subject.fireEvent(new javafx.event.ActionEvent());
            return null;
        });
        waitUntil(() -> onFx(() -> ids(rows())).equals(List.of(1002L)), 10);
        onFx(() -> {
            view().getOfsFilter().getSubjectField().setText("");
            view().getOfsFilter().getStatusField().setValue(RedmineManager.getInstance().getHostIssueStatusMap().get(1L));
            return null;
        });
        waitUntil(() -> onFx(() -> ids(rows())).equals(List.of(1003L, 1002L)), 10);
        onFx(() -> {
            view().getOfsFilter().getStatusField().getSelectionModel().clearSelection();
            view().getOfsTable().getTable().getSortOrder().clear();
            view().getOfsTable().updateTableData();
            return null;
        });
        waitUntil(() -> onFx(() -> ids(rows())).equals(List.of(1001L, 1002L, 1003L)), 10);

        List<RedmineIssue> children = new CopyOnWriteArrayList<>();
        RedmineManager.getInstance().requestIssuesByParent(1001L, children::addAll);
        waitUntil(() -> ids(children).equals(List.of(1003L)), 10);
    }

    @Test
    @Order(3)
    void issuesAreCreatedEditedAndCopiedInEditorTabsAndIssuesOfOthersArriveLive() throws Exception {
        OFSIssueView editor = onFx(() -> {
            view().createIssue();
            return (OFSIssueView) view().getUiTabHolder().getSelectionModel().getSelectedItem().getContent();
        });
        long posts = posts("/api/emc/issues.json");
        save();
        waitUntil(() -> onFx(OfsJobsTest::confirmDialog), 5);
        assertEquals(posts, posts("/api/emc/issues.json"), "an issue without subject is not sent");

        onFx(() -> {
            ((TextField) field(editor, "uiSubject")).setText("Fence broken at gate 3");
            return null;
        });
        save();
        waitUntil(() -> server.redmine.issue(1004) != null && onFx(() -> ids(rows()).contains(1004L)
                && view().getUiTabHolder().getTabs().size() == 1), 10);
        assertEquals("Fence broken at gate 3", server.redmine.issue(1004).get("subject").getAsString());
        assertEquals("New", server.redmine.issue(1004).getAsJsonObject("status").get("name").getAsString());

        OFSIssueView edited = openEditor(1004L, false);
        onFx(() -> {
            ((TextField) field(edited, "uiSubject")).setText("Fence repaired at gate 3");
            return null;
        });
        save();
        waitUntil(() -> "Fence repaired at gate 3".equals(server.redmine.issue(1004).get("subject").getAsString())
                && onFx(() -> view().getUiTabHolder().getTabs().size() == 1), 10);
        assertEquals("subject", server.redmine.issue(1004).getAsJsonArray("journals").get(0).getAsJsonObject()
                .getAsJsonArray("details").get(0).getAsJsonObject().get("name").getAsString());

        OFSIssueView copy = openEditor(1004L, true);
        assertNull(copy.getEditedIssue());
        save();
        waitUntil(() -> server.redmine.issue(1005) != null, 10);
        assertEquals("Fence repaired at gate 3", server.redmine.issue(1005).get("subject").getAsString());

        // A field user files an issue: the table reads it and the tray tells of it.
        server.command("issue field-unit-1 2 Gate 5 jammed");
        waitUntil(() -> onFx(() -> rows().stream().anyMatch(i -> "Gate 5 jammed".equals(i.getSubject()))
                && AppDriver.lookupInWindows(".tray-notification") instanceof javafx.scene.layout.VBox card
                && card.getChildren().toString().contains("Gate 5 jammed")), 10);
    }

    /** Selects the issue in the table and opens it (copy: a copy) in a tab once it is read. */
    private static OFSIssueView openEditor(long id, boolean copy) throws Exception {
        long reads = posts("/api/emc/issue_list.json");
        OFSIssueView editor = onFx(() -> {
            view().getOfsTable().getSelectionModel().clearSelection();
            view().getOfsTable().getSelectionModel().select(rows().stream().filter(i -> i.getId() == id).findFirst().orElseThrow());
            if (copy) {
                view().copyIssue();
            } else {
                view().editIssue();
            }
            return (OFSIssueView) view().getUiTabHolder().getSelectionModel().getSelectedItem().getContent();
        });
        if (!copy) {
            // The editor reads the issue and its children again, then shows them.
            waitUntil(() -> posts("/api/emc/issue_list.json") > reads, 10);
            Thread.sleep(300);
            onFx(() -> null);
        }
        return editor;
    }

    private static void save() throws Exception {
        waitUntil(() -> onFx(() -> view().lookup("#save_issue") != null), 5);
        onFx(() -> {
            ((Button) view().lookup("#save_issue")).fire();
            return null;
        });
    }

    private static long posts(String path) {
        return server.received.stream().filter(("POST " + path)::equals).count();
    }

    private static OfsV3PluginView view() {
        return plugin.getView();
    }

    private static List<RedmineIssue> rows() {
        return new ArrayList<>(view().getOfsTable().getTable().getItems());
    }

    private static List<Long> ids(List<RedmineIssue> issues) {
        return issues.stream().map(RedmineIssue::getId).toList();
    }

    @SuppressWarnings("unchecked")
    private static TableColumn<RedmineIssue, ?> column(String id) {
        return view().getOfsTable().getTable().getColumns().stream().filter(c -> id.equals(c.getId())).findFirst().orElseThrow();
    }

    private static OFSBarGroup groups() throws Exception {
        return (OFSBarGroup) field(view(), "uiItemGroups");
    }

    private static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException notHere) {
                type = type.getSuperclass();
            }
        }
    }

    /** Presses OK (the trust dialog's "Connect anyway", a confirmation's OK) of the dialog shown. */
    private static boolean confirmDialog() {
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
