// Tests of the phone-book panel against the stand-in server: the console is Globals.SERVICE (an
// editor), the other console a second service whose phone book syncs on its own.
package norvivex.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import norvivex.Globals;
import norvivex.dc.core.AppDriver;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.login.PasswordCodec;
import norvivex.dc.MainWindowController;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.idividualcall.IndividualCallPlugin;
import norvivex.plugins.phone_book.PhoneBookPlugin;
import norvivex.plugins.phone_book.PhoneBookSettings;
import norvivex.plugins.phone_book.view.PhoneBookViewController;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.model.VCard;
import norvivex.server_notifications.ServerNotificationListener;
import norvivex.service.NorvivexService;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PhoneBookJobsTest {
    /**
     * The application's own service (Globals.SERVICE), logged in as dispatcher1 through the
     * command line.
     */
    private static NorvivexService me;
    /**
     * A second service with no window, logged in as dispatcher2, whose phone book syncs with the
     * server independently of the panel.
     */
    private static NorvivexService other;
    private static PhoneBookPlugin book;
    /**
     * Scene root of the main stage, used for all lookups by style class.
     */
    private static Pane root;
    /**
     * The panel's table, found by its style class once the tool bar button has opened the panel.
     */
    private static TableView<VCard> table;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void startStandInAndApplication() throws Exception {
        // Both logins use the port StubServer returns here.
        int port = StubServer.start(0);
        AppDriver.start("-hd", Files.createTempDirectory("norvivex-home").toString(), "-u", "dispatcher1", "-p", "dispatcher1",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        AppDriver.waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        // Presses the OK_DONE button of the first dialog that shows up; waitUntil retries until
        // one was pressed.
        AppDriver.waitUntil(() -> AppDriver.onFx(() -> pressInDialog(ButtonBar.ButtonData.OK_DONE)), 60);
        book = Globals.SERVICE.getPluginManager().getPlugin(PhoneBookPlugin.class);
        // The tool bar button must have a parent, which places it in the scene, before it can be
        // fired to open the panel.
        AppDriver.waitUntil(() -> Globals.SERVICE.isConnected() && book.isEnabled()
                && AppDriver.onFx(() -> book.getToolbarButton().getParent() != null), 60);
        me = Globals.SERVICE;
        other = new NorvivexService();
        login(other, "dispatcher2", port);
        // The second login renews the shared server session; the tests start once it is settled.
        awaitSettledSession();
        // Firing the button and looking up the table happen in one FX task, so the lookup runs
        // after the panel was added to the scene.
        onFx(() -> {
            book.getToolbarButton().fire();
            root = (Pane) Globals.APP.getStage().getScene().getRoot();
            table = (TableView<VCard>) root.lookup(".phone-book-table");
        });
        // Five contacts are the starting book; names() in the first test and the count checks in
        // test 2 depend on it.
        assertTrue(waitFor(() -> table.getItems().size() == 5), "the book is loaded");
    }

    /**
     * Waits until the shared server session has a valid token that stays the same for 3 s: a second
     * login renews it, and its reconnect ladder may renew it again.
     */
    static void awaitSettledSession() throws Exception {
        // Single-element arrays keep the last token and the time it was first seen across the
        // polls of the lambda.
        String[] token = {null};
        long[] since = {0};
        AppDriver.waitUntil(() -> {
            String now = ConnectionPlugin.getConnectionService().getToken();
            // A null, changed or no longer valid token restarts the clock, so only an unbroken run
            // of one valid token counts.
            if (now == null || !now.equals(token[0]) || !StubServer.running().isValidToken(now)) {
                token[0] = now;
                since[0] = System.nanoTime();
                return false;
            }
            // 3_000_000_000 ns is 3 s: a token first seen at t = 0 and unchanged makes the first
            // poll after t = 3 s return true.
            return System.nanoTime() - since[0] > 3_000_000_000L;
        }, 40);
    }

    private static void login(NorvivexService service, String name, int port) throws InterruptedException {
        // Counted down by the observer once the service reports STATE_CONNECTED; the observer is
        // registered before connectToServer so an early state change is not missed.
        CountDownLatch connected = new CountDownLatch(1);
        service.registerObserver(new NorvivexService.ConnectionObserver() {
            @Override
            public void onConnectionStateChanged(int state) {
                if (state == NorvivexService.STATE_CONNECTED) {
                    connected.countDown();
                }
            }

            @Override
            public void onError(int errorCode, String errorData) {
            }
        });
        // The wire password is derived from the user name, matching the application's own login,
        // which gives the same string for user and password.
        service.connectToServer("127.0.0.1", port, name, PasswordCodec.toWire(name, null));
        // Fails the setup when the connected state does not arrive within 20 s.
        assertTrue(connected.await(20, TimeUnit.SECONDS), name + " logged in");
    }

    @AfterAll
    static void logOut() {
        // Only the second service is disconnected here.
        other.disconnect();
        StubServer.stop();
    }

    @Test
    @Order(1)
    @SuppressWarnings("unchecked")
    void thePanelSortsFiltersKeepsItsLayoutAndCopiesFromTheRowMenu() throws Exception {
        // Before any sorting the table shows the book's own order.
        assertEquals(List.of("Fire brigade", "Dispatcher 2", "Radio 4711", "Police", "Hospital"), names());
        // The name column's sort button: ascending, descending, then the book's order again.
        onFx(() -> headerButton(2, 2).fire());
        assertEquals("Dispatcher 2", names().get(0));
        onFx(() -> headerButton(2, 2).fire());
        assertEquals("Radio 4711", names().get(0));
        onFx(() -> headerButton(2, 2).fire());
        assertEquals("Fire brigade", names().get(0));

        // The category filter: a value from the dropdown, then a search text on top.
        onFx(() -> headerButton(0, 3).fire());
        // Choosing "Emergency" in the first list of the panel leaves only the two contacts with
        // that category.
        onFx(() -> filterPanel().lookupAll(".list-view").stream().findFirst().map(n -> (javafx.scene.control.ListView<String>) n)
                .orElseThrow().getSelectionModel().select("Emergency"));
        assertEquals(List.of("Fire brigade", "Police"), names());
        // "All values" clears the value choice first, so the search text below is the only filter
        // left; "MED" then leaves just Hospital and an empty text shows all five again.
        onFx(() -> button(filterPanel(), "All values").fire());
        onFx(() -> ((TextField) filterPanel().lookup(".text-field")).setText("MED"));
        assertEquals(List.of("Hospital"), names());
        onFx(() -> ((TextField) filterPanel().lookup(".text-field")).setText(""));
        assertEquals(5, table.getItems().size());
        onFx(() -> button(filterPanel(), "Close").fire());

        // The column dialog hides the description column; the layout is kept in the settings.
        Button columnsButton = (Button) root.lookupAll(".phone-book-icon-button").stream()
                .filter(n -> n.getParent() != null && n.getParent().getParent() != null && n.getParent().getParent().getStyleClass().contains("phone-book-action-view"))
                .findFirst().orElseThrow();
        onFx(columnsButton::fire);
        // Unchecks "Description" in the column dialog; Save then leaves 4 of the 5 columns
        // visible.
        onFx(() -> root.lookupAll(".check-box").stream().map(n -> (CheckBox) n).filter(c -> c.getText().equals("Description")).findFirst().orElseThrow().setSelected(false));
        onFx(() -> button(root, "Save").fire());
        assertEquals(4, table.getColumns().stream().filter(TableColumn::isVisible).count());
        // Index 1 is the Description column in the layout stored in the settings, so the change
        // must also be saved there.
        assertFalse(NorvivexDC.SETTINGS.getSettings(PhoneBookSettings.class).getColumnLayout().isVisible(1));

        // The row menu copies the number and the name of its row.
        assertTrue(waitFor(() -> row("Police") != null), "the row is shown");
        TableRow<?> police = row("Police");
        // Menu item 0 copies the row's number, item 1 its name; the clipboard is read on the FX
        // thread.
        onFx(() -> police.getContextMenu().getItems().get(0).fire());
        assertEquals("+4930110", onFxGet(() -> Clipboard.getSystemClipboard().getString()));
        onFx(() -> police.getContextMenu().getItems().get(1).fire());
        assertEquals("Police", onFxGet(() -> Clipboard.getSystemClipboard().getString()));
    }

    @Test
    @Order(2)
    void anEditorCreatesEditsAndDeletesAContactThatTheOtherConsoleSyncs() throws Exception {
        onFx(() -> ((Button) root.lookup(".phone-book-create-button")).fire());
        onFx(() -> {
            // Fields 0 and 2 are the Category and Name fields, in the order of the column titles;
            // the description at index 1 stays empty.
            List<TextField> fields = contactFields();
            fields.get(0).setText("Medical");
            fields.get(2).setText("Ambulance");
            ComboBox<?> type = (ComboBox<?>) root.lookup(".non-blocking-dialog .combo-box");
            // The number type is left empty, and the number field is the second child of the box
            // that holds the type combo box.
            type.getEditor().setText("");
            ((TextField) ((HBox) type.getParent()).getChildren().get(1)).setText("112");
            button(root, "Save").fire();
        });
        // On failure the message lists the labels of a still-open contact dialog, which shows why
        // saving was refused.
        assertTrue(waitFor(() -> names().contains("Ambulance")), () -> "created " + onFxGet(() -> root.lookup(".non-blocking-dialog") == null ? "-"
                : root.lookup(".non-blocking-dialog").lookupAll(".label").stream().map(n -> ((Labeled) n).getText()).toList().toString()));
        // The StubServer command lists the stored vCards as text, so the new name must appear as
        // its FN line.
        assertTrue(StubServer.running().command("vcards phones").contains("FN:Ambulance"));
        assertTrue(waitFor(() -> root.lookup(".non-blocking-dialog") == null), "the dialog closed");
        PhoneBookPlugin otherBook = other.getPluginManager().getPlugin(PhoneBookPlugin.class);
        // Allows 15 s because the other console picks up changes only on its own sync.
        assertTrue(waitFor(() -> otherBook.getService().getContacts().stream().anyMatch(vc -> "Ambulance".equals(vc.fn)), 15_000),
                "the other console sees it after its sync");

        // A double-click opens it for editing; the stored contact keeps its id and grows its etag.
        doubleClick("Ambulance");
        onFx(() -> {
            contactFields().get(2).setText("Ambulance west");
            button(root, "Save").fire();
        });
        assertTrue(waitFor(() -> names().contains("Ambulance west") && !names().contains("Ambulance")), "edited");
        // After the edit the server listing must show the same contact again, now at etag 2 with a
        // version 4.0 vCard.
        assertTrue(StubServer.running().command("vcards phones").contains("105 etag 2: BEGIN:VCARD | VERSION:4.0 | UID:"),
                StubServer.running().command("vcards phones"));

        // Delete asks first; No keeps the contact, Yes removes it.
        doubleClick("Ambulance west");
        // Posted without waiting for it to finish, so the test thread can go on to answer the
        // confirmation the press opens.
        Platform.runLater(() -> button(root, "Delete contact").fire());
        answer(ButtonBar.ButtonData.NO);
        // Answering No should change nothing, so there is no condition to wait for; the pause
        // gives a wrong delete time to show up.
        Thread.sleep(500);
        assertTrue(names().contains("Ambulance west"));
        doubleClick("Ambulance west");
        Platform.runLater(() -> button(root, "Delete contact").fire());
        answer(ButtonBar.ButtonData.YES);
        assertTrue(waitFor(() -> !names().contains("Ambulance west")), "deleted");
        assertFalse(StubServer.running().command("vcards phones").contains("Ambulance"));
        // The other console drops the deleted contact on its next sync and is back to the five
        // starting contacts.
        assertTrue(waitFor(() -> otherBook.getService().getContacts().size() == 5, 15_000));

        // Without the editor config the editor buttons are gone once the console connects again.
        StubServer.running().command("phonebook-editor dispatcher1 0");
        assertTrue(waitFor(() -> !PhoneBookPlugin.canEdit()));
        onFx(() -> book.getViewController().onConnected());
        assertFalse(root.lookup(".phone-book-create-button").isVisible());
        // Gives the right back, so the create button is visible again and the later ordered tests
        // run as an editor.
        StubServer.running().command("phonebook-editor dispatcher1 1");
        assertTrue(waitFor(PhoneBookPlugin::canEdit));
        onFx(() -> book.getViewController().onConnected());
        assertTrue(root.lookup(".phone-book-create-button").isVisible());
    }

    @Test
    @Order(3)
    void callingAContactDialsByTheNumbersType() throws Exception {
        // Copy-on-write because the listener adds from a notification thread while the test thread
        // reads the list.
        List<String> otherGot = new java.util.concurrent.CopyOnWriteArrayList<>();
        other.getPluginManager().getPlugin(IndividualCallPlugin.class).disable();
        other.getServerNotificationManager().registerServerNotificationListener(new ServerNotificationListener() {
            @Override
            public void onServerNotificationReceived(String type, java.util.HashMap<String, String> config, int actorId) {
                // Stores entries such as "individual_call request 1", which the NORVIVEX call
                // below waits for.
                otherGot.add(type + " " + config.get(type) + " " + actorId);
            }

            @Override
            public void onServerNotificationReceived(String type, byte[] data, int actorId) {
            }
        });
        // Calls are placed only once SIP is active on this console.
        AppDriver.waitUntil(() -> me.getPluginManager().getPlugin(SipBridgePlugin.class).isSipActive(), 30);
        Button call = (Button) root.lookup(".phone-book-call-button");

        // A plain number is a SIP call, a TETRA number the bridge's TETRA call to the formatted address.
        select("Hospital");
        onFx(call::fire);
        // callChannel looks for a StubServer channel whose config maps the key to the value; the
        // plain number gives a SIP channel, the radio number 4711 a TETRA channel with address
        // "1-4711".
        assertTrue(waitFor(() -> callChannel("sip_phones", "030450") != null), "a SIP call to the number");
        hangUp();
        select("Radio 4711");
        onFx(call::fire);
        assertTrue(waitFor(() -> callChannel("tetra_ssi", "1-4711") != null), "a TETRA call to the radio");
        hangUp();

        // A NORVIVEX number calls that user individually.
        select("Dispatcher 2");
        onFx(call::fire);
        // The request reaches the other console as a server notification carrying actor id 1.
        assertTrue(waitFor(() -> otherGot.contains("individual_call request 1")), otherGot::toString);
        onFx(() -> me.getPluginManager().getPlugin(IndividualCallPlugin.class).getManager().callAction(2));

        // Several numbers: a menu names each with its type; its TETRA item dials that number.
        select("Police");
        onFx(call::fire);
        // The context menu opens as its own window, so it is found among the showing windows.
        ContextMenu menu = onFxGet(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                .map(w -> (ContextMenu) w).findFirst().orElseThrow());
        // An untyped number is shown as it is, a typed one with its type in parentheses.
        assertEquals(List.of("+4930110", "4712 (TETRA)"), menu.getItems().stream().map(MenuItem::getText).toList());
        onFx(() -> menu.getItems().get(1).fire());
        assertTrue(waitFor(() -> callChannel("tetra_ssi", "1-4712") != null), "a TETRA call to the second number");
        hangUp();
    }

    @Test
    @Order(4)
    void theExportedCsvHasABomAndTheTitlesAndImportsBackToTheSameContacts() throws Exception {
        // The sorted contact lines before the export; the import must give back exactly these.
        List<String> before = book();
        Path file = Files.createTempFile("phonebook", ".csv");
        // exportCsv is called through reflection with a file, skipping the file chooser.
        onFx(() -> call("exportCsv", new Class<?>[]{java.io.File.class}, file.toFile()));
        byte[] bytes = Files.readAllBytes(file);
        String csv = new String(bytes, StandardCharsets.UTF_8);
        // The file starts with the byte-order mark U+FEFF, then the five column titles, quoted and
        // separated by semicolons.
        assertTrue(csv.startsWith("\uFEFF\"Category\";\"Description\";\"Name\";\"Additional info\";\"Number\""), csv);
        // A contact's several numbers share one quoted cell, joined by ", " in the same format
        // book() uses.
        assertTrue(csv.contains("\"+4930110, 4712 (TETRA)\""), csv);

        // Replacing the book with the file gives the same contacts under new ids.
        importCsv("phonebook.csv", bytes, "Replace all contacts");
        // The old "100 etag" entry must be gone from the server listing, so the contacts were
        // recreated and not kept.
        assertTrue(waitFor(() -> book().equals(before) && !StubServer.running().command("vcards phones").contains("100 etag")),
                () -> book() + " / " + before);
    }

    @Test
    @Order(5)
    void aCsvImportsItsTitlesAddsOrMergesAndARejectedRowAbortsTheImport() throws Exception {
        // ADD: new contacts; the file's header becomes the column titles of the book.
        String header = "Dept;Info;Who;Extra;Phone\n";
        // The file's header replaces the book's column titles, so from here on headerButton no
        // longer finds columns under the default titles.
        importCsv("more.csv", (header + "Fire;Night;Ladder 7;;+4930118 (SIP)\n").getBytes(StandardCharsets.UTF_8), "Add as new contacts");
        // The empty Extra cell shows in book() as an empty field between two bars.
        assertTrue(waitFor(() -> book().contains("Fire|Night|Ladder 7||+4930118 (SIP)")), () -> book().toString());
        assertTrue(StubServer.running().command("phonebook-columns phones").contains("[Dept, Info, Who, Extra, Phone]"));
        assertTrue(waitFor(() -> onFxGet(() -> ((Labeled) ((HBox) table.getColumns().get(0).getGraphic()).getChildren().get(0)).getText()).equals("Dept")));

        // MERGE on the name column: the existing contact takes the file's values.
        int size = book().size();
        // Merging on the "Who" column matches the existing Hospital contact by name and overwrites
        // its cells, so the number of contacts stays the same.
        importCsv("merge.csv", (header + "Medical;;Hospital;Ward 3;030451\n").getBytes(StandardCharsets.UTF_8), "Merge: update contacts equal in", "Who");
        assertTrue(waitFor(() -> book().contains("Medical||Hospital|Ward 3|030451")), () -> book().toString());
        assertEquals(size, book().size());

        // A row with too few cells: the import stops with its position and reason; nothing changes.
        List<String> unchanged = book();
        // Called directly because a rejected row stops the import before the mode dialog opens.
        onFx(() -> call("importCsv", new Class<?>[]{String.class, byte[].class}, "bad.csv",
                (header + "A;B;C;D;1\nonly;three;cells\n").getBytes(StandardCharsets.UTF_8)));
        // Counting the header as 1, the short row is at position 3, and it is 1 of the 2 data
        // rows.
        assertTrue(waitFor(() -> onFxGet(() -> dialogText().contains("bad.csv: 1 of 2 entries rejected, nothing was imported: 3 (fewer than five columns)"))),
                () -> onFxGet(PhoneBookJobsTest::dialogText));
        answer(ButtonBar.ButtonData.OK_DONE);
        assertEquals(unchanged, book());
    }

    // ----- helpers

    private static void select(String name) throws InterruptedException {
        // Throws, and so fails the test, when no contact in the table has that name.
        onFx(() -> table.getSelectionModel().select(table.getItems().stream().filter(vc -> name.equals(vc.fn)).findFirst().orElseThrow()));
    }

    /**
     * Returns null when StubServer holds no channel with that config value; waitFor polls until
     * one appears.
     */
    private static StubData.Channel callChannel(String key, String value) {
        return StubServer.running().data.channels.stream().filter(c -> value.equals(c.config.get(key))).findFirst().orElse(null);
    }

    /**
     * Presses the call's hang-up button until no call channel is left: a press while the call is
     * still being set up, or on the box of the call before, ends nothing. A call the console still
     * holds after that (its set-up stuck) is ended by the stand-in removing its channel.
     */
    private static void hangUp() throws Exception {
        // Presses at most 5 times; only channels with an id of at least 500 are the ones the loop
        // waits to disappear.
        for (int i = 0; i < 5 && StubServer.running().data.channels.stream().anyMatch(c -> c.id >= 500); i++) {
            onFx(() -> {
                if (hangUpButton() != null) {
                    hangUpButton().fire();
                }
            });
            // Each round waits up to 1 s, so the presses take about 5 s at most before the
            // channels are removed on the server.
            waitFor(() -> StubServer.running().data.channels.stream().noneMatch(c -> c.id >= 500), 1000);
        }
        // The ids are collected into a list first, so removeChannel does not change the channel
        // list while it is being streamed.
        StubServer.running().data.channels.stream().filter(c -> c.id >= 500).map(c -> c.id).toList()
                .forEach(StubServer.running()::removeChannel);
        waitFor(() -> StubServer.running().data.channels.stream().noneMatch(c -> c.id >= 500), 2000);
        assertTrue(StubServer.running().data.channels.stream().noneMatch(c -> c.id >= 500), "the call ended");
    }

    private static Button hangUpButton() {
        // Returns the first visible stop button across all SIP call boxes; hidden ones are
        // skipped.
        for (Node box : MainWindowController.getInstance().getPttComponent().lookupAll(".sip-call-control-box")) {
            Button button = (Button) box.lookup(".sip-call-stop");
            if (button != null && button.isVisible()) {
                return button;
            }
        }
        return null;
    }

    /** The contacts of the book on the stand-in, as "org|note|fn|title|numbers", sorted. */
    private static List<String> book() {
        // Reads the plugin service's contacts, not the table, so sorting and filtering do not
        // matter; sorting the lines lets comparisons ignore order, e.g. "Medical||Hospital|Ward
        // 3|030451".
        return onFxGet(() -> book.getService().getContacts().stream().map(vc -> String.join("|", text(vc.org), text(vc.note), text(vc.fn),
                text(vc.title), String.join(", ", vc.tels.stream().map(t -> t.type().isBlank() ? t.value() : t.value() + " (" + t.type() + ")").toList())))
                .sorted().toList());
    }

    private static String text(String value) {
        // Null becomes an empty string, so join writes an empty field and never the word "null".
        return value == null ? "" : value;
    }

    /** Imports the CSV as the import button does after the file was chosen, in the mode named. */
    private static void importCsv(String name, byte[] bytes, String mode, String... mergeColumns) throws Exception {
        // After the file is read the mode dialog opens; its radio buttons showing is the sign it
        // is open.
        onFx(() -> call("importCsv", new Class<?>[]{String.class, byte[].class}, name, bytes));
        assertTrue(waitFor(() -> onFxGet(() -> root.lookup(".radio-button") != null)), "the import dialog is open");
        onFx(() -> {
            root.lookupAll(".radio-button").stream().map(n -> (javafx.scene.control.RadioButton) n)
                    .filter(r -> mode.equals(r.getText())).findFirst().orElseThrow().setSelected(true);
            // Checks the merge check box of each column title given; the ADD and Replace modes
            // pass none.
            for (String column : mergeColumns) {
                root.lookupAll(".non-blocking-dialog .check-box").stream().map(n -> (CheckBox) n)
                        .filter(c -> column.equals(c.getText())).findFirst().orElseThrow().setSelected(true);
            }
            button(root.lookup(".non-blocking-dialog"), "Import").fire();
        });
        // On failure the message shows the text of every open dialog.
        assertTrue(waitFor(() -> onFxGet(() -> dialogText().contains("contacts imported"))), () -> onFxGet(PhoneBookJobsTest::dialogText));
        answer(ButtonBar.ButtonData.OK_DONE);
    }

    private static String dialogText() {
        // Joins the content texts of all showing dialogs; the result is empty when none is open.
        StringBuilder text = new StringBuilder();
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                text.append(pane.getContentText());
            }
        }
        return text.toString();
    }

    /**
     * Runs a private method of the panel's view controller; reflection errors, including an
     * exception thrown by the method itself, are rethrown unchecked so callers inside lambdas need
     * no try.
     */
    private static void call(String method, Class<?>[] types, Object... args) {
        try {
            java.lang.reflect.Method m = PhoneBookViewController.class.getDeclaredMethod(method, types);
            m.setAccessible(true);
            m.invoke(book.getViewController(), args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> names() {
        // The names in the table's current order, after sorting and filtering.
        return onFxGet(() -> table.getItems().stream().map(vc -> vc.fn).toList());
    }

    /** A button of a column's header, by the column's position: 2 sorts, 3 filters. */
    private static Button headerButton(int column, int child) {
        // A column is found by its header label matching the default title at that position, so
        // this works only while the default titles are in place.
        TableColumn<VCard, ?> col = table.getColumns().stream().filter(c -> ((HBox) c.getGraphic()).getChildren().get(0) instanceof Labeled l
                && l.getText().equals(List.of("Category", "Description", "Name", "Additional info", "Number").get(column))).findFirst().orElseThrow();
        return (Button) ((HBox) col.getGraphic()).getChildren().get(child);
    }

    private static Node filterPanel() {
        return root.lookup(".phone-book-filter-panel");
    }

    private static Button button(Node parent, String text) {
        // Takes the first button under the parent whose text matches exactly, and throws when
        // there is none.
        return parent.lookupAll(".button").stream().map(n -> (Button) n).filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    private static List<TextField> contactFields() {
        GridPane grid = grid();
        // The text fields in the grid's child order, which the tests address as 0 for category and
        // 2 for name.
        return grid.getChildren().stream().filter(n -> n instanceof TextField).map(n -> (TextField) n).toList();
    }

    private static GridPane grid() {
        Node dialog = root.lookup(".non-blocking-dialog");
        // Looks at the dialog's children and one level below them for the GridPane; null when the
        // dialog is closed, which is how callers test whether it is open.
        return dialog == null ? null : (GridPane) ((Pane) dialog).getChildren().stream()
                .flatMap(n -> n instanceof Pane p ? p.getChildren().stream() : java.util.stream.Stream.of(n))
                .filter(n -> n instanceof GridPane).findFirst().orElse(null);
    }

    private static TableRow<?> row(String name) {
        // Returns null until a row for that name exists and has its context menu.
        return onFxGet(() -> root.lookupAll(".table-row-cell").stream().map(n -> (TableRow<?>) n)
                .filter(r -> r.getItem() instanceof VCard vc && name.equals(vc.fn) && r.getContextMenu() != null).findFirst().orElse(null));
    }

    private static void doubleClick(String name) throws InterruptedException {
        onFx(() -> {
            // The row is selected first because the synthetic event is fired at the table and
            // names no row.
            table.getSelectionModel().select(table.getItems().stream().filter(vc -> name.equals(vc.fn)).findFirst().orElseThrow());
            // A primary-button MOUSE_CLICKED event with a click count of 2, which the panel treats
            // as a double-click that opens the contact dialog.
            table.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, false, false, false, null));
        });
        assertTrue(waitFor(() -> onFxGet(() -> grid() != null)), "the contact dialog is open");
    }

    /** Presses the button of that kind in an open dialog; false when none is open (FX thread). */
    private static boolean pressInDialog(ButtonBar.ButtonData data) {
        // Iterates over a copy because firing the button may close the dialog and change the
        // window list.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                Node button = pane.getButtonTypes().stream().filter(type -> type.getButtonData() == data)
                        .map(pane::lookupButton).findFirst().orElse(null);
                if (button != null) {
                    ((Button) button).fire();
                    return true;
                }
            }
        }
        return false;
    }

    private static void answer(ButtonBar.ButtonData data) throws Exception {
        // Retries for up to 10 s until a dialog with a button of that kind was found and pressed.
        AppDriver.waitUntil(() -> AppDriver.onFx(() -> pressInDialog(data)), 10);
    }

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 10_000);
    }

    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 50 ms; for 10_000 ms that is at most 200 polls, and the last check is
        // returned so a condition that turns true at the end still passes.
        for (long i = 0; i < millis / 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    static void onFx(Runnable runnable) throws InterruptedException {
        onFxGet(() -> {
            runnable.run();
            return null;
        });
    }

    static <T> T onFxGet(Supplier<T> supplier) {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        // Only RuntimeExceptions are carried back to the caller; an Error such as a failed
        // assertion stays on the FX thread, and the call then returns null.
        Platform.runLater(() -> {
            try {
                result.set(supplier.get());
            } catch (RuntimeException e) {
                failure.set(e);
            } finally {
                done.countDown();
            }
        });
        try {
            // Waits at most 10 s; called on the FX thread itself it would block the task it waits
            // for, so it must be called from the test thread.
            assertTrue(done.await(10, TimeUnit.SECONDS), "the FX thread answered");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }
}
