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
import norvivex.plugins.ofsV3.view.settings.OfsV3SettingsPresenter;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@SuppressWarnings("unchecked")
class OfsJobsTest {
    /**
     * The console's home folder. The tests also write their CSV and attachment files here.
     */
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
        // Answers the certificate trust dialog shown at login.
        waitUntil(() -> onFx(OfsJobsTest::confirmDialog), 60);
        plugin = Globals.SERVICE.getPluginManager().getPlugin(OfsV3Plugin.class);
        // The plugin builds its view only after the main window is up, so the test waits for all
        // three conditions.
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
            // The toolbar button opens the issue view and loads its data.
            plugin.getToolbarButton().fire();
            return null;
        });
        waitUntil(() -> onFx(() -> AppDriver.isShown(view()) && rows().size() == 3), 30);
        assertEquals(List.of("Patrol team", "Night shift"),
                onFx(() -> groups().getMainListUI().getItems().stream().map(RedmineGroup::getName).toList()));
        RedmineManager manager = RedmineManager.getInstance();
        // The host project is named after the server it belongs to: "DC " plus host and port.
        assertEquals("DC 127.0.0.1:" + port, manager.getHostProject().getName());
        assertEquals(List.of("Patrol reports"), manager.getHostSubprojects().stream().map(p -> p.getName()).toList());
        // Only the custom fields of this server (id 0) are kept.
        assertEquals(List.of("Location"), manager.getHostCustomFields().stream().map(f -> f.getName()).toList());
        // In the default order (1001, 1002, 1003) row 1 is issue 1002.
        assertEquals("Radio 4711 reports low signal", onFx(() -> rows().get(1).getSubject()));
    }

    @Test
    @Order(2)
    void theListIsSortedAndFilteredByTheServerAndShowsTheChildrenOfAnIssue() throws Exception {
        // Sorting the subject column descending must make the server return the rows in that
        // order, which gives 1003, 1002, 1001.
        onFx(() -> {
            TableColumn<RedmineIssue, ?> subject = column("subject");
            subject.setSortType(TableColumn.SortType.DESCENDING);
            view().getOfsTable().getTable().getSortOrder().setAll(subject);
            return null;
        });
        waitUntil(() -> onFx(() -> ids(rows())).equals(List.of(1003L, 1002L, 1001L)), 10);
        onFx(() -> {
            TextField subject = view().getOfsFilter().getSubjectField();
            // "RADIO" finds "Radio 4711 reports low signal", so the subject filter must ignore
            // case.
            subject.setText("RADIO");
            // The filter is applied on an ActionEvent from the field, as Enter would send.
            subject.fireEvent(new javafx.event.ActionEvent());
            return null;
        });
        waitUntil(() -> onFx(() -> ids(rows())).equals(List.of(1002L)), 10);
        onFx(() -> {
            view().getOfsFilter().getSubjectField().setText("");
            // Status 1 keeps only 1003 and 1002, still in descending subject order.
            view().getOfsFilter().getStatusField().setValue(RedmineManager.getInstance().getHostIssueStatusMap().get(1L));
            return null;
        });
        waitUntil(() -> onFx(() -> ids(rows())).equals(List.of(1003L, 1002L)), 10);
        onFx(() -> {
            view().getOfsFilter().getStatusField().getSelectionModel().clearSelection();
            // With the filters and sort cleared, the explicit reload returns the rows in id order.
            view().getOfsTable().getTable().getSortOrder().clear();
            view().getOfsTable().updateTableData();
            return null;
        });
        waitUntil(() -> onFx(() -> ids(rows())).equals(List.of(1001L, 1002L, 1003L)), 10);

        // A thread-safe list, because the reply callback adds to it while `waitUntil` reads it.
        List<RedmineIssue> children = new CopyOnWriteArrayList<>();
        RedmineManager.getInstance().requestIssuesByParent(1001L, children::addAll);
        // 1003 is the only child of 1001, which test 9 relies on.
        waitUntil(() -> ids(children).equals(List.of(1003L)), 10);
    }

    @Test
    @Order(3)
    void issuesAreCreatedEditedAndCopiedInEditorTabsAndIssuesOfOthersArriveLive() throws Exception {
        OFSIssueView editor = onFx(() -> {
            view().createIssue();
            // The new issue's tab is the selected one, and its content is the editor.
            return (OFSIssueView) view().getUiTabHolder().getSelectionModel().getSelectedItem().getContent();
        });
        // The number of issue POSTs before saving; it must not change when the subject is empty.
        long posts = posts("/api/emc/issues.json");
        save();
        // The refusal is shown as a dialog, which `confirmDialog` closes.
        waitUntil(() -> onFx(OfsJobsTest::confirmDialog), 5);
        assertEquals(posts, posts("/api/emc/issues.json"), "an issue without subject is not sent");

        onFx(() -> {
            ((TextField) field(editor, "uiSubject")).setText("Fence broken at gate 3");
            return null;
        });
        save();
        // The first issue created gets id 1004. After the save the editor tab closes, leaving only
        // the list tab.
        waitUntil(() -> server.redmine.issue(1004) != null && onFx(() -> ids(rows()).contains(1004L)
                && view().getUiTabHolder().getTabs().size() == 1), 10);
        assertEquals("Fence broken at gate 3", server.redmine.issue(1004).get("subject").getAsString());
        // A new issue starts in the "New" status.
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

        // Waits until the table shows the new subject, because the copy is made from the table
        // row.
        waitUntil(() -> onFx(() -> rows().stream().anyMatch(i -> "Fence repaired at gate 3".equals(i.getSubject()))), 10);
        OFSIssueView copy = openEditor(1004L, true);
        // A copy edits no existing issue, so saving it creates issue 1005 with the same subject.
        assertNull(copy.getEditedIssue());
        save();
        waitUntil(() -> server.redmine.issue(1005) != null, 10);
        assertEquals("Fence repaired at gate 3", server.redmine.issue(1005).get("subject").getAsString());

        // A field user files an issue: the table reads it and the tray tells of it.
        server.command("issue field-unit-1 2 Gate 5 jammed");
        // The field user's issue must reach both the table and a tray card.
        waitUntil(() -> onFx(() -> rows().stream().anyMatch(i -> "Gate 5 jammed".equals(i.getSubject()))
                && trayTexts().contains("Gate 5 jammed")), 10);
    }

    @Test
    @Order(8)
    void aChildIssueTabOpensWhenANewIssueTabPrecedesTheParentTab() throws Exception {
        // Opens 1001 first, so its tab comes after the list and before the new issue tab added
        // next.
        openEditor(1001L, false);
        int tabs = onFx(() -> {
            view().createIssue();
            return view().getUiTabHolder().getTabs().size();
        });
        // Tabs: the list, the new issue, issue 1001. What the Add child button of 1001's editor does.
        onFx(() -> {
            // A child tab for 1001 with no issue; it must open one more tab.
            view().openNewIssueTab(null, 1001L);
            return null;
        });
        assertEquals(tabs + 1, (int) onFx(() -> view().getUiTabHolder().getTabs().size()));
        onFx(() -> {
            // Closes every tab but the list (index 0), so later tests start with one tab.
            view().getUiTabHolder().getTabs().remove(1, view().getUiTabHolder().getTabs().size());
            return null;
        });
    }

    @Test
    @Order(9)
    void selectedIssuesAndThenAllAreDeletedAfterConfirmationAndChildrenLoseTheirParent() throws Exception {
        // 1002 is selected, deletion is asked for, and Cancel is answered; 1002 must survive on
        // the server and in the table.
        select(1002L);
        // Queued with `runLater`, so the test thread stays free to answer the confirmation dialog
        // that follows.
        Platform.runLater(() -> view().deleteSelectedIssues());
        waitUntil(() -> onFx(() -> answerDialog(false)), 10);
        assertTrue(server.redmine.issue(1002) != null && onFx(() -> ids(rows()).contains(1002L)), "cancelled");

        select(1001L);
        Platform.runLater(() -> view().deleteSelectedIssues());
        // OK this time; 1001 is deleted.
        waitUntil(() -> onFx(() -> answerDialog(true)), 10);
        // The deletion event clears the row before the answer clears the list that Delete all reads.
        waitUntil(() -> server.redmine.issue(1001) == null && onFx(() -> !ids(rows()).contains(1001L)
                && !ids(RedmineManager.getInstance().getHostIssues()).contains(1001L)), 10);
        // Deleting 1001 leaves its child 1003 with a null parent_issue_id.
        assertTrue(server.redmine.issue(1003).get("parent_issue_id").isJsonNull(), "the child keeps no parent");

        // Delete all with null. After OK, 1002, 1003 and 1004 are gone and the table is empty.
        Platform.runLater(() -> view().deleteAllIssues(null));
        waitUntil(() -> onFx(() -> answerDialog(true)), 10);
        waitUntil(() -> server.redmine.issue(1002) == null && server.redmine.issue(1003) == null
                && server.redmine.issue(1004) == null && onFx(() -> rows().isEmpty()), 10);
    }

    @Test
    @Order(10)
    void teamsAreCreatedTheirMembersEditedAndDeleted() throws Exception {
        // The team bar's controls are private, so they are reached by reflection through `field`.
        OFSBarGroup bar = groups();
        ListView<User> all = (ListView<User>) field(bar, "uiAllUsers");
        ListView<User> members = (ListView<User>) field(bar, "uiGroupUsers");
        onFx(() -> {
            // Creates the team "Fire watch" with dispatcher2 as its member and saves it.
            click((Button) field(bar, "uiCreate"));
            ((TextField) field(bar, "uiBarName")).setText("Fire watch");
            all.getSelectionModel().select(all.getItems().stream().filter(u -> "dispatcher2".equals(u.getName())).findFirst().orElseThrow());
            click((Button) field(bar, "uiAssignUser"));
            click((Button) field(bar, "uiSaveChanges"));
            return null;
        });
        waitUntil(() -> server.redmine.groupNames().contains("Fire watch")
                && onFx(() -> bar.getMainListUI().getItems().stream().anyMatch(g -> "Fire watch".equals(g.getName()))), 10);
        long id = onFx(() -> bar.getMainListUI().getItems().stream().filter(g -> "Fire watch".equals(g.getName())).findFirst().orElseThrow().getId());
        // Members are stored as user ids, and dispatcher2 is user 2.
        assertEquals("[2]", server.redmine.group(id).get("users").toString());

        onFx(() -> {
            // Selecting the team loads its members into the second list.
            bar.getMainListUI().getSelectionModel().select(bar.getMainListUI().getItems().stream().filter(g -> g.getId() == id).findFirst().orElseThrow());
            return null;
        });
        waitUntil(() -> onFx(() -> members.getItems().stream().map(User::getName).toList().equals(List.of("dispatcher2"))), 10);
        // Renames the team, swaps dispatcher2 for dispatcher1 and saves, so the members become
        // [1].
        onFx(() -> {
            click((Button) field(bar, "uiEdit"));
            ((TextField) field(bar, "uiBarName")).setText("Fire watch north");
            members.getSelectionModel().select(0);
            click((Button) field(bar, "uiDeleteUser"));
            all.getSelectionModel().select(all.getItems().stream().filter(u -> "dispatcher1".equals(u.getName())).findFirst().orElseThrow());
            click((Button) field(bar, "uiAssignUser"));
            click((Button) field(bar, "uiSaveChanges"));
            return null;
        });
        // The bar reloaded after the save clears its selection.
        waitUntil(() -> "[1]".equals(server.redmine.group(id).get("users").toString())
                && "Fire watch north".equals(server.redmine.group(id).get("name").getAsString())
                && onFx(() -> bar.getMainListUI().getSelectionModel().isEmpty()), 10);

        onFx(() -> {
            bar.getMainListUI().getSelectionModel().select(bar.getMainListUI().getItems().stream().filter(g -> g.getId() == id).findFirst().orElseThrow());
            // Delete asks for confirmation, which `uiSaveDelete` gives.
            click((Button) field(bar, "uiDelete"));
            click((Button) field(bar, "uiSaveDelete"));
            return null;
        });
        waitUntil(() -> server.redmine.group(id) == null
                && onFx(() -> bar.getMainListUI().getItems().stream().noneMatch(g -> g.getId() == id)), 10);
    }

    @Test
    @Order(4)
    void selectedIssuesAreEditedTogetherAndAssignedToADispatcherOrATeam() throws Exception {
        onFx(() -> {
            view().getOfsTable().getSelectionModel().clearSelection();
            // Selects 1001 and 1002 together, so the context-menu update below applies to both.
            rows().stream().filter(i -> i.getId() == 1001L || i.getId() == 1002L).forEach(i -> view().getOfsTable().getSelectionModel().select(i));
            RedmineManager manager = RedmineManager.getInstance();
            view().updateIssuesPropertyByContextMenu(Globals.SERVICE.getUserManager().getUser(2), null,
                    manager.getHostIssueStatusMap().get(3L), manager.getHostIssuePriorityMap().get(4L), manager.getHostTrackersMap().get(2L));
            return null;
        });
        // The two issues are waited for one after the other.
        for (long id : new long[]{1001, 1002}) {
            waitUntil(() -> "Resolved".equals(name(id, "status")) && "Critical".equals(name(id, "priority"))
                    && "Incident".equals(name(id, "tracker")) && "dispatcher2".equals(name(id, "assigned_to")), 10);
        }
        // The toolbar's progress indicator hides when the bulk update is over; waiting for that
        // keeps it from overlapping the next step.
        waitUntil(() -> onFx(() -> !((javafx.scene.Node) ((norvivex.plugins.ofsV3.view.ControlToolbar) field(view(), "controlToolbar"))
                .getUiProgress()).isVisible()), 10);

        // A dispatcher dropped on an issue.
        onFx(() -> {
            // Does what dropping a dispatcher on a row does: user 1, dispatcher1, becomes the
            // assignee of 1003.
            view().assignDCUserToIssue(rows().stream().filter(i -> i.getId() == 1003L).findFirst().orElseThrow(),
                    Globals.SERVICE.getUserManager().getUser(1));
            return null;
        });
        waitUntil(() -> "dispatcher1".equals(name(1003, "assigned_to")), 10);

        // The Assign Team button of the team bar assigns the chosen team to the edited issue.
        openEditor(1003L, false);
        OFSBarGroup bar = groups();
        onFx(() -> {
            // Index 1 is "Night shift", second in the bar as test 1 showed.
            bar.getMainListUI().getSelectionModel().select(1);
            click((Button) field(bar, "uiAssignGroup"));
            return null;
        });
        save();
        // Assigning a team also clears the assigned dispatcher, and the saved editor tab closes.
        waitUntil(() -> "Night shift".equals(name(1003, "assigned_to_group")) && name(1003, "assigned_to") == null
                && onFx(() -> view().getUiTabHolder().getTabs().size() == 1), 10);
    }

    @Test
    @Order(5)
    void attachmentsAreUploadedWithTheIssuePreviewedAndDeletedAndNoSaveDuringAnUpload() throws Exception {
        Path file = home.resolve("notes.txt");
        // The text that the preview must show later.
        java.nio.file.Files.writeString(file, "Ladder is in bay 2");
        OFSIssueView editor = openEditor(1004L, false);
        Object holder = field(editor, "attachmentHolder");
        ListView<norvivex.plugins.ofsV3.redmine.bean.RedmineAttachments> files =
                (ListView<norvivex.plugins.ofsV3.redmine.bean.RedmineAttachments>) field(holder, "uiFileList");
        // What the Add button does with the chosen file.
        onFx(() -> {
            // Progress is ignored. The upload result is given the file's name and source file and
            // put in the editor's list, as the Add button does.
            RedmineManager.getInstance().uploadFile(file.toFile(), progress -> { }, event -> {
                norvivex.plugins.ofsV3.redmine.bean.RedmineAttachments upload =
                        event.<norvivex.plugins.ofsV3.redmine.bean.RedmineAttachments.RedmineUploadSingle>getResult().getUpload();
                upload.setFilename("notes.txt");
                upload.setSourceFile(file.toFile());
                files.getItems().add(upload);
            });
            return null;
        });
        waitUntil(() -> onFx(() -> files.getItems().size() == 1), 10);

        // Setting the private upload counter to 1 makes the editor act as if an upload were still
        // running.
        Field uploading = holder.getClass().getDeclaredField("uploadingFilesCount");
        uploading.setAccessible(true);
        uploading.setInt(holder, 1);
        long puts = server.received.stream().filter("PUT /api/emc/issues/1004.json"::equals).count();
        save();
        waitUntil(() -> onFx(OfsJobsTest::confirmDialog), 5);
        // No PUT for 1004 may be sent while the counter is non-zero. The counter is then reset,
        // and the second save goes through with the attachment.
        assertEquals(puts, server.received.stream().filter("PUT /api/emc/issues/1004.json"::equals).count(), "refused during an upload");
        uploading.setInt(holder, 0);
        save();
        waitUntil(() -> server.redmine.issue(1004).getAsJsonArray("attachments").size() == 1
                && onFx(() -> view().getUiTabHolder().getTabs().size() == 1), 10);
        // The attachment's id, to check that the DELETE request names it.
        long attachment = server.redmine.issue(1004).getAsJsonArray("attachments").get(0).getAsJsonObject().get("id").getAsLong();

        OFSIssueView again = openEditor(1004L, false);
        Object holder2 = field(again, "attachmentHolder");
        ListView<?> files2 = (ListView<?>) field(holder2, "uiFileList");
        waitUntil(() -> onFx(() -> files2.getItems().size() == 1), 10);
        // A double click previews the text in a window of its own.
        onFx(() -> {
            files2.getSelectionModel().select(0);
            // A synthetic primary-button click with click count 2 stands for a double click on the
            // selected file.
            files2.fireEvent(new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                    javafx.scene.input.MouseButton.PRIMARY, 2, false, false, false, false, true, false, false, true, false, true, null));
            return null;
        });
        // The preview is found by its text in any showing window that has a scene.
        waitUntil(() -> onFx(() -> new ArrayList<>(Window.getWindows()).stream().filter(w -> w.isShowing() && w.getScene() != null)
                .flatMap(w -> w.getScene().getRoot().lookupAll(".text-area").stream())
                .anyMatch(area -> "Ladder is in bay 2".equals(((javafx.scene.control.TextArea) area).getText()))), 10);
        onFx(() -> {
            // Closes the preview windows, then deletes the attachment through the holder's button.
            Globals.WINDOWS_MANAGER.closeWindowsByIdPrefix("attachment_preview");
            ((Button) field(holder2, "uiDelete")).fire();
            return null;
        });
        waitUntil(() -> server.redmine.issue(1004).getAsJsonArray("attachments").isEmpty()
                && server.received.contains("DELETE /api/emc/attachments/" + attachment + ".json"), 10);
        onFx(() -> {
            ((Button) view().lookup("#cancel")).fire();
            return null;
        });
    }

    @Test
    @Order(6)
    void issuesAreExportedToCsvAndImportedBackCreatingUnknownOnesAndListingBadRows() throws Exception {
        Path exported = home.resolve("emc_issues.csv");
        // What Export does once the fields and the file are chosen.
        onFx(() -> {
            // `createAnnotationMaps` fills `csvFieldMap`, and `parseFieldsForExport` turns it into
            // the header. `doAsyncExportCSV` then writes the issues with ';' as separator.
            java.lang.reflect.Method maps = OfsV3PluginView.class.getDeclaredMethod("createAnnotationMaps");
            maps.setAccessible(true);
            maps.invoke(view());
            String[] header = norvivex.plugins.ofsV3.util.OfsUtils.parseFieldsForExport((java.util.Map<Integer, Object>) field(view(), "csvFieldMap"), true);
            com.opencsv.ICSVWriter writer = new com.opencsv.CSVWriterBuilder(java.nio.file.Files.newBufferedWriter(exported)).withSeparator(';').build();
            writer.writeNext(header);
            java.lang.reflect.Method export = OfsV3PluginView.class.getDeclaredMethod("doAsyncExportCSV", com.opencsv.ICSVWriter.class, String[].class, int.class, int.class);
            export.setAccessible(true);
            export.invoke(view(), writer, header, 0, 150);
            return null;
        });
        // The export ends with a dialog, answered with OK.
        waitUntil(() -> onFx(() -> answerDialog(true)), 10);
        List<String[]> rows;
        try (com.opencsv.CSVReader reader = new com.opencsv.CSVReaderBuilder(java.nio.file.Files.newBufferedReader(exported))
                .withCSVParser(new com.opencsv.CSVParserBuilder().withSeparator(';').build()).build()) {
            rows = reader.readAll();
        }
        // Fifteen columns. Subject is at index 9, Updated at 12 and Location at 14; the edits
        // below rely on these positions.
        assertEquals(List.of("ID", "Tracker_ID", "Tracker_NAME", "Status_ID", "Status_NAME", "Priority_ID", "Priority_NAME",
                "Assignee_ID", "Assignee_NAME", "Subject", "Description", "Done", "Updated", "Parent", "Location"), List.of(rows.get(0)));
        String[] radio = rows.stream().filter(r -> r[0].equals("1002")).findFirst().orElseThrow();
        assertEquals("Radio 4711 reports low signal", radio[9]);
        // History rows have an empty ID, and their Updated column carries the change text, such as
        // test 4's status change.
        assertTrue(rows.stream().anyMatch(r -> r[0].isEmpty() && r[12].contains("Status: 'New' -> 'Resolved'")), "a history row");

        // 1002 comes back with a new subject and the Location field set to "Hall B".
        radio[9] = "Radio 4711 signal restored";
        radio[14] = "Hall B";
        String[] created = radio.clone();
        created[0] = "9999";
        created[9] = "Imported task";
        created[7] = "";
        created[8] = "";
        String[] bad = radio.clone();
        // Status 77 is not a known status, so this row is refused and listed.
        bad[3] = "77";
        Path imported = home.resolve("import.csv");
        try (com.opencsv.ICSVWriter writer = new com.opencsv.CSVWriterBuilder(java.nio.file.Files.newBufferedWriter(imported)).withSeparator(';').build()) {
            writer.writeNext(rows.get(0));
            writer.writeNext(radio);
            writer.writeNext(created);
            writer.writeNext(bad);
        }
        RedmineManager.SETTINGS.putApplicationSetting(3, "true");
        // Queued with `runLater`, so the test can answer the import's confirmation dialog.
        Platform.runLater(() -> view().importCSV(imported.toFile()));
        waitUntil(() -> onFx(() -> answerDialog(true)), 10);
        waitUntil(() -> "Radio 4711 signal restored".equals(server.redmine.issue(1002).get("subject").getAsString())
                && server.redmine.issue(1007) != null, 10);
        assertEquals("Imported task", server.redmine.issue(1007).get("subject").getAsString());
        assertEquals("Hall B", server.redmine.issue(1002).getAsJsonArray("custom_fields").get(0).getAsJsonObject().get("value").getAsString());
        // The import result dialog lists the refused row in the text area of its expandable
        // content.
        waitUntil(() -> onFx(() -> AppDriver.lookupInWindows(".dialog-pane") instanceof DialogPane pane
                && pane.getExpandableContent() != null && pane.getExpandableContent().toString() != null
                && String.valueOf(((javafx.scene.control.TextArea) pane.getExpandableContent().lookup(".text-area")).getText())
                .contains("Status is empty or not exist")), 10);
        onFx(() -> answerDialog(true));
    }

    @Test
    @Order(7)
    void aNewCriticalIssueRaisesTheAlarmWhoseViewFirstOpensIt() throws Exception {
        onFx(() -> {
            OfsV3SettingsPresenter page = (OfsV3SettingsPresenter) plugin.getSettingsView();
            page.onInitialize();
            // Turns the alarm on for priority 4, the one named Critical, with sound; `onValidate`
            // must report no error before the settings are saved.
            page.getAlarmField().setSelected(true);
            page.getPriorityField().setValue(RedmineManager.getInstance().getHostIssuePriorityMap().get(4L));
            page.getSoundField().setSelected(true);
            assertNull(page.onValidate());
            return page.onSave();
        });
        // Critical, but not in the lowest status: no alarm.
        server.command("issue field-unit-1 3 Door left open");
        server.command("issue field-unit-1 4 Fire in hall B");
        // Only "Fire in hall B" raises the alarm, so the dialog counts one critical issue.
        waitUntil(() -> onFx(() -> AppDriver.lookupInWindows(".non-blocking-dialog") instanceof javafx.scene.layout.VBox dialog
                && ((javafx.scene.control.Label) dialog.getChildren().getFirst()).getText().equals("New critical issues: 1")), 10);
        onFx(() -> {
            ((Button) AppDriver.lookupInWindows(".non-blocking-dialog-buttons .button")).fire();
            return null;
        });
        waitUntil(() -> onFx(() -> view().getUiTabHolder().getSelectionModel().getSelectedItem().getContent() instanceof OFSIssueView editor
                && editor.getEditedIssue() != null && "Fire in hall B".equals(editor.getEditedIssue().getSubject())
                && AppDriver.lookupInWindows(".non-blocking-dialog") == null), 10);
        onFx(() -> {
            ((Button) view().lookup("#cancel")).fire();
            return null;
        });
    }

    @Test
    @Order(11)
    void theTableColumnsAreKeptInTheHostProjectAndReadBackOnTheNextStart() throws Exception {
        onFx(() -> {
            // Hiding a column is saved in the host project's description as the list of visible
            // column ids.
            column("parent").setVisible(false);
            return null;
        });
        waitUntil(() -> server.redmine.projectDescription(1).equals(
                "{\"visibleColumns\":\"id,tracker,status,priority,subject,assigned_to,done_ratio,updated_on\"}"), 10);
        onFx(() -> {
            // Disabling and enabling the plugin reloads it, so the columns are read back from the
            // project description.
            plugin.disable();
            plugin.enable();
            return null;
        });
        waitUntil(() -> onFx(() -> RedmineManager.getInstance().isReadyToUse() && !column("parent").isVisible()
                && column("subject").isVisible()), 10);
    }

    /** The name of the issue's reference on the stand-in, or null. */
    private static String name(long id, String reference) {
        // Returns null when the issue is gone, or when the reference is missing or not an object,
        // as for a cleared assignee.
        JsonObject issue = server.redmine.issue(id);
        return issue != null && issue.get(reference) != null && issue.get(reference).isJsonObject()
                ? issue.getAsJsonObject(reference).get("name").getAsString() : null;
    }

    private static void select(long id) throws Exception {
        onFx(() -> {
            view().getOfsTable().getSelectionModel().clearSelection();
            // The row must be in the table; `orElseThrow` fails otherwise.
            view().getOfsTable().getSelectionModel().select(rows().stream().filter(i -> i.getId() == id).findFirst().orElseThrow());
            return null;
        });
    }

    /** Selects the issue in the table and opens it (copy: a copy) in a tab once it is read. */
    private static OFSIssueView openEditor(long id, boolean copy) throws Exception {
        // The number of issue-list POSTs before opening, so the wait below sees the editor's own
        // read.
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
            int journals = server.redmine.issue(id).getAsJsonArray("journals").size();
            waitUntil(() -> posts("/api/emc/issue_list.json") > reads
                    && onFx(() -> ((ListView<?>) field(editor, "uiJournals")).getItems().size() == journals), 10);
            // A pause, then an empty task run through `onFx`, so UI work queued after the read has
            // run before the editor is returned.
            Thread.sleep(300);
            onFx(() -> null);
        }
        return editor;
    }

    private static void save() throws Exception {
        // The save button exists only while an editor tab is shown.
        waitUntil(() -> onFx(() -> view().lookup("#save_issue") != null), 5);
        onFx(() -> {
            ((Button) view().lookup("#save_issue")).fire();
            return null;
        });
    }

    private static long posts(String path) {
        // Counts only requests recorded as exactly "POST " followed by the path.
        return server.received.stream().filter(("POST " + path)::equals).count();
    }

    private static OfsV3PluginView view() {
        return plugin.getView();
    }

    private static List<RedmineIssue> rows() {
        // A copy of the rows, so callers can use it off the FX thread.
        return new ArrayList<>(view().getOfsTable().getTable().getItems());
    }

    private static List<Long> ids(List<RedmineIssue> issues) {
        return issues.stream().map(RedmineIssue::getId).toList();
    }

    @SuppressWarnings("unchecked")
    private static TableColumn<RedmineIssue, ?> column(String id) {
        // Columns are found by their id; an unknown id fails with `orElseThrow`.
        return view().getOfsTable().getTable().getColumns().stream().filter(c -> id.equals(c.getId())).findFirst().orElseThrow();
    }

    private static OFSBarGroup groups() throws Exception {
        return (OFSBarGroup) field(view(), "uiItemGroups");
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks up from the object's own class to its superclasses until a class declares the
        // field. The field must exist somewhere in that chain.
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

    /** The texts of the tray cards shown (FX thread). */
    private static String trayTexts() {
        StringBuilder texts = new StringBuilder();
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene() != null) {
                // Each tray card adds the texts of its labels as a list, so the result is one
                // string for a `contains` check.
                window.getScene().getRoot().lookupAll(".tray-notification").forEach(card -> texts.append(card.lookupAll(".label")
                        .stream().map(label -> ((javafx.scene.control.Label) label).getText()).toList()));
            }
        }
        return texts.toString();
    }

    /** Presses OK or Cancel of the dialog shown. */
    private static boolean answerDialog(boolean ok) {
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                // OK presses the default button, and cancel presses the cancel button. Returns
                // true once a shown dialog was answered, false if there was none.
                pane.getButtonTypes().stream().filter(type -> ok ? type.getButtonData().isDefaultButton() : type.getButtonData().isCancelButton())
                        .map(type -> (Button) pane.lookupButton(type)).findFirst().orElseThrow().fire();
                return true;
            }
        }
        return false;
    }

    /** Presses OK (the trust dialog's "Connect anyway", a confirmation's OK) of the dialog shown. */
    private static boolean confirmDialog() {
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                // Fails with `orElseThrow` when the shown dialog has no OK_DONE button.
                pane.getButtonTypes().stream().filter(type -> type.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                        .map(type -> (Button) pane.lookupButton(type)).findFirst().orElseThrow().fire();
                return true;
            }
        }
        return false;
    }
}
