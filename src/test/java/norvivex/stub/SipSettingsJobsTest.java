// The SIP settings page and the role catalogue, run by the real application against the stand-in
// for the dispatcher server started here (its phonebook REST holds the role vCards).
package norvivex.stub;

import static norvivex.dc.core.AppDriver.click;
import static norvivex.dc.core.AppDriver.lookupInWindows;
import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;


import com.google.gson.Gson;

import de.vontis.vontis.NorvivexProto;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import norvivex.Globals;
import norvivex.dc.component.settings.CheckboxField;
import norvivex.dc.component.settings.LabelField;
import norvivex.dc.core.AppDriver;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.window.settings.SettingsTreeView;
import norvivex.dc.window.settings.SettingsView;
import norvivex.kotlin.utils.custom.controls.userpanel.UserPanelView;
import norvivex.plugins.UserActionView;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.model.SipBridgeSettings;
import norvivex.plugins.sip_bridge.model.SipCall;
import norvivex.plugins.sip_bridge.view.SipBridgeSettingsPresenter;
import norvivex.plugins.sip_bridge.view.SipRoleConfig;
import norvivex.plugins.sip_bridge.view.SipRoleItem;
import norvivex.stub.audio.StubMixerProvider;

/**
 * The order matters because the role rows carry over: test 2 starts with three roles, adds Harbour
 * and removes Night shift, which leaves three again, so tests 3 and 4 still wait for three rows,
 * and test 4 removes the "Fire desk north" name set in test 2.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SipSettingsJobsTest {
    /**
     * A fresh home directory, so the first test sees a profile with no stored role selection.
     */
    @TempDir
    static Path home;

    @BeforeAll
    static void startStandInAndApplication() throws Exception {
        int port = StubServer.start(0);
        AppDriver.start("-hd", home.toString(), "-u", "dispatcher1", "-p", "dispatcher1",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        // Repeats until an open dialog has been confirmed with its OK button.
        waitUntil(() -> onFx(SipSettingsJobsTest::trustInDialog), 60);
        // The plugin manager may not exist yet, which plugin() turns into null; the user panel is
        // required because openSipPage clicks its settings button.
        waitUntil(() -> Globals.SERVICE.isConnected() && plugin() != null && plugin().isSipActive()
                && onFx(() -> Globals.APP.getStage().getScene().lookup(".user-panel-view") != null), 60);
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    @Order(1)
    void sipPageStoresNumberAndFlagsTheDialTabsFollowAndADisabledTypeIsRefused() throws Exception {
        // Each test opens the settings window anew, since saving closes it.
        VBox page = openSipPage();
        // On a new profile (no role selection stored yet) the catalogue is loaded from the stand-in.
        waitUntil(() -> onFx(() -> roleTable(page) != null && roleTable(page).getItems().size() == 3), 20);
        // The page's children are read by position: 1 is the number field, and 4 and 5 the type
        // flags. A change in the page's order would point these casts at other fields.
        onFx(() -> {
            ((LabelField) page.getChildren().get(1)).setText("+49 30 555");
            ((CheckboxField) page.getChildren().get(4)).setSelected(false); // TETRA
            ((CheckboxField) page.getChildren().get(5)).setSelected(true); // SSB
            // save returns Void so it can be the value of the FX callable.
            return save();
        });
        // Saving closes the settings window, so its absence means the save went through.
        waitUntil(() -> onFx(() -> lookupInWindows("#settingView") == null), 30);
        SipBridgeSettings settings = NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class);
        assertEquals("+49 30 555", settings.getApplicationSetting(SipBridgeSettings.SIP_RESOURCE_KEY));
        assertFalse(settings.isTetraEnabled());
        // SIP and LXR were not touched and must still be enabled.
        assertTrue(settings.isSsbEnabled() && settings.isSipEnabled() && settings.isLxrEnabled());
        // The tabs follow the flags: with TETRA off there is no TETRA tab, so only these three
        // labels remain.
        assertEquals(List.of("SIP telephony", "Analog telephony", "Recent"), onFx(() -> {
            // The second child of the tab box is the HBox that holds the toggle buttons.
            HBox tabs = (HBox) ((Pane) plugin().getDial().lookup(".sip_tab_box")).getChildren().get(1);
            return tabs.getChildren().stream().map(t -> ((ToggleButton) t).getText()).toList();
        }));

        // The hover bar's call button on the TETRA bridge user: refused, no call channel is asked for.
        int channels = StubServer.running().data.channels.size();
        onFx(() -> {
            // The first view the plugin creates is the call button of the hover bar.
            UserActionView call = plugin().createUserActionViews().get(0);
            // update binds the view to the user it acts on, here the one with id 20.
            call.update(Globals.SERVICE.getUserManager().getUser(20));
            ((Button) call).fire();
            return null;
        });
        // dialogText joins the header and content of every open dialog, so a contains check is
        // enough.
        waitUntil(() -> onFx(() -> dialogText().contains("The call is blocked: TETRA telephony is disabled in the settings.")), 20);
        // The message dialog is closed so later tests do not meet it.
        onFx(() -> pressInDialog(ButtonBar.ButtonData.OK_DONE));
        assertEquals(channels, StubServer.running().data.channels.size());
    }

    @Test
    @Order(2)
    void roleCatalogueIsLoadedEditedAndSavedOnTheStandInAndItsSelectionUsedByTheNextCalls() throws Exception {
        VBox page = openSipPage();
        waitUntil(() -> onFx(() -> roleTable(page) != null && roleTable(page).getItems().size() == 3), 20);
        // Taken out of the FX thread so the next block can use it directly.
        TableView<SipRoleItem> table = onFx(() -> roleTable(page));
        onFx(() -> {
            ((Button) table.getScene().lookup("#role_add")).fire();
            SipRoleItem added = row(table, "role_4");
            added.setName("Harbour");
            added.setNumber("+4930177");
            // Each row is found again by its current name, so the rename comes after the state
            // change on the same row.
            row(table, "Fire desk").setRoleState(SipRoleItem.RoleState.ACTIVE);
            row(table, "Fire desk").setName("Fire desk north");
            row(table, "Control room").setRoleState(SipRoleItem.RoleState.PASSIVE);
            // The row is selected with setSelected, not in the table's selection model, which is
            // used for the removal below.
            row(table, "Control room").setSelected(true);
            // Selects the row that the remove button acts on.
            table.getSelectionModel().select(row(table, "Night shift"));
            ((Button) table.getScene().lookup("#role_remove")).fire();
            return save();
        });
        PhoneBook book = StubServer.running().phoneBook;
        // The phonebook is written in the background after Save, so the added card and the removal
        // are each waited for.
        waitUntil(() -> book.list("").contains("FN:Harbour"), 20);
        waitUntil(() -> !book.list("").contains("Night shift"), 20);
        String roles = book.list("");
        // The edited role keeps its id 31, and its etag goes to 2.
        assertTrue(roles.contains("31 etag 2: BEGIN:VCARD | VERSION:4.0 | UID:role-31 | FN:Fire desk north"), roles);
        assertTrue(roles.contains("TEL:+4930177"), roles);
        // The entry with id 30 is still at etag 1.
        assertTrue(roles.contains("30 etag 1:"), roles);
        assertTrue(StubServer.running().received.contains("DELETE /api/phonebook/v1/contacts"));

        // The next outgoing call (after the plugin has reloaded the saved selection): the main
        // role's number is the caller number of its call channel.
        Thread.sleep(1000);
        // Made on the FX thread; the returned SipCall is used below to follow the call's state.
        SipCall outgoing = onFx(() -> plugin().makeSipCall("5550100", null));
        waitUntil(() -> callChannel("sip_phones", "5550100") != null, 20);
        // The caller id comes from the saved role selection, not from the number stored in test 1.
        assertEquals("+4930100", callChannel("sip_phones", "5550100").config.get("sip_calling_id"));
        // Hung up once answered, and its tones over, before the speakers are listened to.
        waitUntil(() -> outgoing.getState() == SipCall.SipCallState.Active, 20);
        onFx(() -> {
            // Hung up through the controller, not the UI.
            plugin().getController().stopCall(outgoing);
            return null;
        });
        waitUntil(() -> callChannel("sip_phones", "5550100") == null, 20);
        // The file the stub mixer writes the speaker output to.
        File speakers = StubMixerProvider.file(StubMixerProvider.SPEAKERS).toFile();
        // Waits until the file has stopped growing for 700 ms, so the size checks below only
        // measure ringing from the calls that follow.
        waitUntil(() -> {
            long played = speakers.length();
            Thread.sleep(700);
            return played == speakers.length();
        }, 20);

        // Incoming: calls for the active and the passive role are taken, only the active one rings
        // (the ring tone from the working directory's sounds); the own number is no incoming line
        // once roles are set.
        List<String> calls = new CopyOnWriteArrayList<>();
        // The listener records "state number"; the list type lets the listener's thread add while
        // the test thread reads.
        plugin().getController().setSipCallStateListener((state, call) -> calls.add(state + " " + call.getMySipNumber()));
        // The number saved in test 1, which no longer counts as an incoming line once roles exist.
        incoming("+4930555", "4711");
        // The number of the passive role.
        incoming("+4930100", "4712");
        waitUntil(() -> calls.contains(SipCall.SipCallState.Income + " +4930100"), 20);
        // The baseline is taken only after the passive role's call has arrived.
        long silent = speakers.length();
        Thread.sleep(1500);
        // Within 1.5 s the passive role's call must not add any sound.
        assertEquals(silent, speakers.length(), "a passive role does not ring");
        // The number of the active role.
        incoming("+4930112", "4713");
        waitUntil(() -> calls.contains(SipCall.SipCallState.Income + " +4930112"), 20);
        // The active role rings, so the file must grow by more than 48,000 bytes.
        waitUntil(() -> speakers.length() > silent + 48_000, 20);
        // Exactly these two Income entries, in this order; the call to the saved own number never
        // produced one.
        assertEquals(List.of("Income +4930100", "Income +4930112"),
                calls.stream().filter(c -> c.startsWith("Income")).toList());
    }

    @Test
    @Order(3)
    void withAnEmptyStoredRoleSelectionTheSipPageStillFillsTheRoleTable() throws Exception {
        // An empty stored selection must not stop the catalogue from loading.
        NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class).putApplicationSetting(SipBridgeSettings.SIP_ROLE_SELECTED, "");
        VBox page = openSipPage();
        // All three roles of the stand-in, and the table not blocked.
        waitUntil(() -> onFx(() -> roleTable(page) != null && roleTable(page).getItems().size() == 3), 20);
        // Saved so the page's changes do not carry over to test 4.
        onFx(SipSettingsJobsTest::save);
        waitUntil(() -> onFx(() -> lookupInWindows("#settingView") == null), 30);
    }

    @Test
    @Order(4)
    void removingTheMainRoleRowStoresNoMainRole() throws Exception {
        VBox page = openSipPage();
        waitUntil(() -> onFx(() -> roleTable(page) != null && roleTable(page).getItems().size() == 3), 20);
        TableView<SipRoleItem> table = onFx(() -> roleTable(page));
        onFx(() -> {
            // "Fire desk north" is the name given in test 2.
            SipRoleItem main = row(table, "Fire desk north");
            // Marking the row selected makes it the main role before it is removed.
            main.setSelected(true);
            table.getSelectionModel().select(main);
            ((Button) table.getScene().lookup("#role_remove")).fire();
            return save();
        });
        waitUntil(() -> onFx(() -> lookupInWindows("#settingView") == null), 30);
        String stored = NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class).getSelectedRoles();
        // The stored value is JSON for SipRoleConfig, and its main field must be empty once the
        // main row is gone.
        assertEquals("", new Gson().fromJson(stored, SipRoleConfig.class).main(), stored);
    }

    // ------------------------------------------------------------------ helpers

    private static SipBridgePlugin plugin() {
        // Returns null while the plugin manager does not exist yet, so the setup wait can poll
        // through startup.
        return Globals.SERVICE.getPluginManager() != null
                ? Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class) : null;
    }

    /** Opens Settings from the user menu and selects the SIP page; returns the page's view. */
    private static VBox openSipPage() throws Exception {
        onFx(() -> {
            // The settings window is opened through the user panel's settings button.
            click(((UserPanelView) Globals.APP.getStage().getScene().lookup(".user-panel-view")).getSettBt());
            return null;
        });
        // The window opens asynchronously, so it is looked up again until it exists.
        waitUntil(() -> onFx(() -> lookupInWindows("#settingView") != null), 30);
        return onFx(() -> {
            SettingsTreeView tree = (SettingsTreeView) ((SettingsView) lookupInWindows("#settingView")).getLeft();
            // The SIP page is found by the type of its presenter among the tree's top-level items;
            // orElseThrow fails when no such page exists.
            var item = tree.getRoot().getChildren().stream()
                    .filter(i -> i.getValue().getSettingsPresenter() instanceof SipBridgeSettingsPresenter)
                    .findFirst().orElseThrow();
            tree.getSelectionModel().select(item);
            // The presenter's view is what the tests read fields and the role table from.
            return (VBox) item.getValue().getSettingsPresenter().getView();
        });
    }

    /** The role table, once the page shows it (FX thread). */
    @SuppressWarnings("unchecked")
    private static TableView<SipRoleItem> roleTable(VBox page) {
        // Null until the page has built the table, which is why callers wait on it.
        return (TableView<SipRoleItem>) page.lookup(".role_list");
    }

    private static SipRoleItem row(TableView<SipRoleItem> table, String name) {
        // The first row with that name; NoSuchElementException when none exists, which fails the
        // test.
        return table.getItems().stream().filter(i -> name.equals(i.getName())).findFirst().orElseThrow();
    }

    /** Presses Save in the settings window (FX thread). */
    private static Void save() {
        SettingsView view = (SettingsView) lookupInWindows("#settingView");
        ((Button) ((HBox) view.getBottom()).getChildren().get(0)).fire();
        return null;
    }

    /** An incoming SIP call as the gateway reports it: its user rings for the number, then the call channel. */
    private static void incoming(String sipResource, String alias) {
        // The order follows the doc comment: the user state first, then the channel.
        StubServer server = StubServer.running();
        Map<String, String> ringing = new HashMap<>(Map.of("sip_state", "progress", "sip_direction", "incoming",
                "sip_resource", sipResource, "sip_phone_alias", alias));
        // User 10 gets the ringing state; sip_resource carries the number that was called.
        server.putUserConfig(server.data.userById(10), ringing);
        // A temporary channel under parent 10 whose sip_phones holds the alias passed in.
        server.changeChannel(NorvivexProto.ChannelState.newBuilder().setTemporary(true).setParent(10)
                .setName("incoming " + alias)
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("sip_phones").setValue(alias)).build());
    }

    private static StubData.Channel callChannel(String key, String value) {
        // The first channel whose config has that value under the key, or null.
        return StubServer.running().data.channels.stream()
                .filter(c -> value.equals(c.config.get(key))).findFirst().orElse(null);
    }

    private static String dialogText() {
        StringBuilder text = new StringBuilder();
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                // A dialog with no header adds the text "null", which does not disturb the
                // contains check.
                text.append(pane.getHeaderText()).append(' ').append(pane.getContentText());
            }
        }
        return text.toString();
    }

    /** Presses the button of that kind in an open dialog; false when none is open (FX thread). */
    private static boolean pressInDialog(ButtonBar.ButtonData data) {
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                // The first button type with that ButtonData.
                Node button = pane.getButtonTypes().stream().filter(type -> type.getButtonData() == data)
                        .map(pane::lookupButton).findFirst().orElse(null);
                // A dialog without such a button is skipped, and the loop goes on to the next
                // window.
                if (button != null) {
                    ((Button) button).fire();
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean trustInDialog() {
        // The certificate trust dialog in setup is confirmed the same way as any other OK_DONE
        // dialog.
        return pressInDialog(ButtonBar.ButtonData.OK_DONE);
    }
}
