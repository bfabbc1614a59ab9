// The call-request queue run by the real application against the stand-in's queue (stubs/): field
// users' requests listed, read, accepted, answered by calls and closed; the other console's changes
// arrive over the event stream.
package norvivex.stub;

import static norvivex.dc.core.AppDriver.click;
import static norvivex.dc.core.AppDriver.onFx;
import static norvivex.dc.core.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

import de.vontis.vontis.NorvivexProto;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.apache.commons.codec.digest.DigestUtils;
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
import norvivex.plugins.call_queue.CallQueuePlugin;
import norvivex.plugins.call_queue.entry.CallQueueEntry;
import norvivex.plugins.call_queue.entry.request.CloseCallQueueEntryRequest;
import norvivex.plugins.chat2.ChatPlugin;
import norvivex.plugins.idividualcall.IndividualCallManager;
import norvivex.plugins.idividualcall.IndividualCallPlugin;
import norvivex.plugins.idividualcall.IndividualCallState;
import norvivex.ui.components.traynotifications.panes.CallQueuePane;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CallQueueTest {
    /**
     * Being static, the temporary directory is created once for the whole class and passed to the
     * application as its -hd home, so all tests share one application home.
     */
    @TempDir
    static Path home;
    private static StubServer server;
    /**
     * This is the free port picked by StubServer.start(0). The REST close requests that act as the
     * other console also need it, because they reach the stub directly and not through the
     * application.
     */
    private static int port;
    /**
     * The plugin is read once, after startup has waited for it to be enabled, and every test uses
     * it to find the queue view and the toolbar button.
     */
    private static CallQueuePlugin plugin;

    @BeforeAll
    static void startStandInAndApplication() throws Exception {
        port = StubServer.start(0);
        server = StubServer.running();
        AppDriver.start("-hd", home.toString(), "-u", "dispatcher1", "-p", "dispatcher1",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        // trustCertificate returns false until a dialog is showing. Wrapped in waitUntil, it polls
        // until the first dialog (the certificate prompt) appears and is confirmed with its OK
        // button.
        waitUntil(() -> onFx(CallQueueTest::trustCertificate), 60);
        // The PTT component is read on the FX thread. It is part of the main window, and its
        // presence means the window was built far enough for the later clicks and key presses to
        // reach it.
        waitUntil(() -> MainWindowController.getInstance() != null && Globals.SERVICE.getPluginManager().getPlugin(CallQueuePlugin.class).isEnabled()
                && onFx(() -> MainWindowController.getInstance().getPttComponent() != null), 60);
        plugin = Globals.SERVICE.getPluginManager().getPlugin(CallQueuePlugin.class);
        // A list load made before the server session was up is retried every 2 s until it succeeds;
        // a reload replaces the list, so the tests start once no load came for 3 s.
        long[] loads = {-1};
        // The previous poll's count is kept in a one-element array so the lambda can update it.
        // The first poll compares against -1, so it is never quiet. Example: polls see 2, then 3,
        // then 3. The first two differ from the previous value and each sleeps 3 s; the third
        // matches and returns true.
        waitUntil(() -> {
            long count = server.received.stream().filter("GET /api/calls/request_queue"::equals).count();
            boolean quiet = count == loads[0];
            loads[0] = count;
            Thread.sleep(quiet ? 0 : 3000);
            return quiet;
        }, 60);
    }

    @AfterAll
    static void stopStandIn() {
        StubServer.stop();
    }

    @Test
    @Order(1)
    void requestsOfQueuedChannelsAreListedSortedSearchedAndHiddenWhenClosedByTheOtherConsole() throws Exception {
        // place returns the ids the stub assigned. The field-radio-1 request on channel Operations
        // is the one later asserted to stay out of the table.
        long normal = place("request field-unit-2 50");
        long other = place("request field-radio-1 Operations");
        long high = place("request field-unit-1 50 1 high");
        // Both queued rows must be present before the tray card is looked for, so the card belongs
        // to a request that is already loaded.
        waitUntil(() -> row(normal) != null && row(high) != null, 10);
        // The tray card of the new request opens the queue.
        waitUntil(() -> onFx(() -> AppDriver.lookupInWindows(".tray-notification")) != null, 10);
        Node card = onFx(() -> AppDriver.lookupInWindows(".tray-notification"));
        assertInstanceOf(CallQueuePane.class, card);
        onFx(() -> { click(card); return null; });
        // A single click on the card must both show the view and select the toolbar button, and
        // the wait checks both on the FX thread.
        waitUntil(() -> onFx(() -> AppDriver.isShown(plugin.getView()) && plugin.getToolbarButton().isSelected()), 10);
        assertNull(row(other), "a request of a channel that is not queued");
        // The high request was placed last but is expected first. This shows the table's order is
        // not arrival order alone.
        assertEquals(List.of(high, normal), onFx(() -> table().getItems().stream().map(CallQueueEntry::getId).toList()));

        // The search text matches only the field-unit-2 request, so the high row must disappear
        // while the normal row stays.
        search("unit-2");
        waitUntil(() -> row(high) == null && row(normal) != null, 5);
        // The search is cleared before the close, so that the next waits see every request that
        // has not been hidden for another reason.
        search("");
        // The other console closes the high request: here it disappears, and shows again with the closed ones.
        new CloseCallQueueEntryRequest("https://127.0.0.1", port, otherToken(), row(high)).execute();
        // The application did not make this close itself. The row can only vanish here because the
        // change arrived over the event stream.
        waitUntil(() -> row(high) == null && row(normal) != null, 10);
        // This check box switches the view to show closed requests as well. lookup returns the
        // first node with the style class.
        onFx(() -> { ((CheckBox) plugin.getView().lookup(".custom-check-box")).setSelected(true); return null; });
        waitUntil(() -> row(high) != null && "closed".equals(row(high).getStatus()), 5);
        // It is switched back off so that later tests, which expect a closed request to leave the
        // table, see only open rows.
        onFx(() -> { ((CheckBox) plugin.getView().lookup(".custom-check-box")).setSelected(false); return null; });
        closeAll();
    }

    @Test
    @Order(2)
    void readingARequestClearsTheUnreadBadge() throws Exception {
        long id = place("request field-unit-1 50");
        // The "highlighted" style class on the toolbar button is what this test treats as the
        // unread badge, and it must be present before the read happens.
        waitUntil(() -> row(id) != null && onFx(() -> plugin.getToolbarButton().getStyleClass().contains("highlighted")), 10);
        onFx(() -> {
            // Selecting the row alone is not enough; the click on the table is what makes the
            // application report the read. Both run in one FX task so the click sees the
            // selection.
            table().getSelectionModel().select(rowOnFx(id));
            click(table());
            return null;
        });
        // The server-side read mark by user 1 is checked first. The badge is then expected to
        // clear only as a result of it.
        waitUntil(() -> server.callQueue.isRead(id, 1), 10);
        waitUntil(() -> onFx(() -> !plugin.getToolbarButton().getStyleClass().contains("highlighted")), 10);
        closeAll();
    }

    @Test
    @Order(3)
    void acceptJoinsTheRequesterClosesAnAbandonedRequestAndTakesAnEmergency() throws Exception {
        long id = place("request field-unit-1 50");
        press(id, "accept");
        waitUntil(() -> "in_progress".equals(status(id)) && channelOf("dispatcher1") == 50, 10);
        // accepted_by holds the accepting user's id, which for dispatcher1 is 1, the same id used
        // for read marks.
        assertEquals(1, server.callQueue.request(id).get("accepted_by").getAsInt());

        // After these moves the dispatcher is in channel 0 and the requester in channel 2, so the
        // new request comes from a user who is no longer in channel 50.
        server.moveUser(server.data.userByName("dispatcher1"), 0);
        server.moveUser(server.data.userByName("field-unit-2"), 2);
        long left = place("request field-unit-2 50");
        // The accept must not happen before the application's own user list shows user 51 in
        // channel 2. Otherwise the application would still see the requester in the channel and
        // join it.
        waitUntil(() -> Globals.SERVICE.getUserManager().getUser(51).getChannel().getId() == 2, 10);
        press(left, "accept");
        // Accepting a request whose requester left closes it. The dialog showing the
        // requestor_left_channel text is then confirmed through trustCertificate, which clicks the
        // OK button of any showing dialog.
        waitUntil(() -> "closed".equals(status(left)), 10);
        waitUntil(() -> onFx(() -> AppDriver.lookupInWindows(".dialog-pane") instanceof DialogPane pane
                && (pane.getHeaderText() + " " + pane.getContentText()).contains(CallQueuePlugin.getResourceByName("requestor_left_channel"))
                && trustCertificate()), 10);
        // The dispatcher must still be in channel 0, showing that the abandoned request did not
        // move it.
        assertEquals(0, channelOf("dispatcher1"));

        // An emergency request is a call of its own: accept adds the dispatcher to it, close releases it.
        long emergency = place("request field-unit-1 50 2");
        // The call's channel is whatever the stub stored as target_channel when the request was
        // placed, read before accept so the wait can compare user channels with it.
        int call = server.callQueue.request(emergency).get("target_channel").getAsInt();
        press(emergency, "accept");
        waitUntil(() -> channelOf("dispatcher1") == call && channelOf("field-unit-1") == call && "in_progress".equals(status(emergency)), 10);
        assertEquals(1, server.callQueue.request(emergency).get("accepted_by").getAsInt());
        press(emergency, "close");
        // After close, the call's channel must be gone from the stub's data, the request closed,
        // and its row hidden.
        waitUntil(() -> server.data.channel(call) == null && "closed".equals(status(emergency)) && row(emergency) == null, 10);
        // Both field users are put back into channel 50, where later tests place their requests.
        server.moveUser(server.data.userByName("field-unit-1"), 50);
        server.moveUser(server.data.userByName("field-unit-2"), 50);
        closeAll();
    }

    @Test
    @Order(4)
    void answeredByIndividualCallByDynamicGroupCallAndFirstToAnswer() throws Exception {
        IndividualCallManager calls = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class).getManager();
        long id = place("request field-unit-1 50");
        press(id, "individual_call");
        // press fires the row's menu item with the individual_call key. The wait expects the
        // active call's participant to be id 50.
        waitUntil(() -> calls.isInCall() && calls.getActiveCall().getParticipant().getId() == 50, 10);
        // The field unit answers: the request is accepted and closed.
        server.sendNotification(server.data.userByName("field-unit-1"), NorvivexProto.Notification.newBuilder()
                .addUserId(1).setType("individual_call")
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("individual_call").setValue("accept")).build());
        // The notification is addressed to user 1 and carries individual_call=accept, which makes
        // the call Active and is expected to close the request.
        waitUntil(() -> calls.getActiveCall().getState() == IndividualCallState.Active && "closed".equals(status(id)), 10);
        // The wait after callAction(2) expects the call to end, leaving no call for the next step.
        onFx(() -> { calls.callAction(2); return null; });
        waitUntil(() -> !calls.isInCall(), 10);

        long group = place("request field-unit-2 50");
        press(group, "dynamic_call");
        // callChannel finds the stub channel named "dynamic call #<id>". Both the requester and
        // the dispatcher must have been moved into it.
        waitUntil(() -> callChannel(group) != null && channelOf("field-unit-2") == callChannel(group).id
                && channelOf("dispatcher1") == callChannel(group).id, 10);
        assertEquals("in_progress", status(group));
        // The channel's config names the requesting party (user 51, field-unit-2) and the
        // responding party (user 1, dispatcher1) as strings.
        assertEquals("51", callChannel(group).config.get("req_party"));
        assertEquals("1", callChannel(group).config.get("resp_party"));
        // The call channel goes: its request is closed.
        server.removeChannel(callChannel(group).id);
        // The request only closes because the application reacts to its call channel being removed
        // on the stub.
        waitUntil(() -> "closed".equals(status(group)), 10);

        // The first-to-answer key takes the newest new request: the newer one is closed by the other console.
        long older = place("request field-unit-2 50");
        // The two requests are placed in this order, so newer is the most recent. Closing it
        // through the other console leaves older as the newest new request.
        long newer = place("request field-unit-1 50");
        waitUntil(() -> row(older) != null && row(newer) != null, 10);
        new CloseCallQueueEntryRequest("https://127.0.0.1", port, otherToken(), row(newer)).execute();
        waitUntil(() -> row(newer) == null, 10);
        // The key is fired on the main scene. It must pick older, so the call goes to user 51 and
        // older gets a read mark by user 1.
        pressKey(KeyCode.NUMPAD1);
        waitUntil(() -> calls.isInCall() && calls.getActiveCall().getParticipant().getId() == 51 && server.callQueue.isRead(older, 1), 10);
        onFx(() -> { calls.callAction(2); return null; });
        waitUntil(() -> !calls.isInCall(), 10);
        closeAll();
    }

    @Test
    @Order(5)
    void closedByHandAndDeletedOnTheServer() throws Exception {
        // This request is closed through its own menu item, not through the other console.
        long id = place("request field-unit-1 50");
        press(id, "close");
        waitUntil(() -> "closed".equals(status(id)) && row(id) == null, 10);

        long deleted = place("request field-unit-2 50");
        waitUntil(() -> row(deleted) != null, 10);
        // A server-side delete differs from a close: the entry must leave the plugin's service
        // list too, not just be hidden as closed.
        server.command("request-delete " + deleted);
        // No closeAll follows, because neither request is left open.
        waitUntil(() -> row(deleted) == null && plugin.getCallQueueEntryService().getCallQueueEntries().stream()
                .noneMatch(entry -> entry.getId() == deleted), 10);
    }

    @Test
    @Order(6)
    void pluginKeysOpenAndCloseTheirViews() throws Exception {
        ChatPlugin chat = Globals.SERVICE.getPluginManager().getPlugin(ChatPlugin.class);
        // F1 opens the chat view and selects its toolbar button.
        pressKey(KeyCode.F1);
        waitUntil(() -> onFx(() -> AppDriver.isShown(chat.getView()) && chat.getToolbarButton().isSelected()), 10);
        // Opening the queue with F12 must hide the chat view. The second F12 toggles the queue
        // view shut again.
        pressKey(KeyCode.F12);
        waitUntil(() -> onFx(() -> AppDriver.isShown(plugin.getView()) && !AppDriver.isShown(chat.getView())), 10);
        pressKey(KeyCode.F12);
        waitUntil(() -> onFx(() -> !AppDriver.isShown(plugin.getView())), 10);
    }

    @Test
    @Order(7)
    void disabledAndEnabledAgainBeforeTheDeferredCleanupKeepsItsView() throws Exception {
        long id = place("request field-unit-1 50");
        waitUntil(() -> row(id) != null, 10);
        onFx(() -> {
            // Both calls run in one FX task, so the cleanup that disable queues with the FX
            // runtime cannot run between them.
            plugin.disable();
            plugin.enable();
            return null;
        });
        // The cleanup the disable left on the FX queue has run before this task.
        assertNotNull(onFx(plugin::getView));
        // The request placed before the disable must still be listed after the re-enable.
        waitUntil(() -> row(id) != null, 10);
        closeAll();
    }

    /** A key press on the main window's scene. */
    private static void pressKey(KeyCode key) throws Exception {
        // The KEY_PRESSED event has no modifiers and is fired at the main stage's scene, where the
        // application's key handlers receive it.
        onFx(() -> {
            Event.fireEvent(Globals.APP.getStage().getScene(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false));
            return null;
        });
    }

    /** Runs the stand-in's request command and returns the new request's id. */
    private static long place(String command) {
        // The stub answers "request <id> ...". On any other answer the assertion fails with that
        // answer as its message.
        String answer = server.command(command);
        assertTrue(answer.startsWith("request "), answer);
        // The id is the second space-separated token; for example, "request 17" gives 17.
        return Long.parseLong(answer.split(" ")[1]);
    }

    private static String status(long id) {
        // The status comes from the stub's stored JSON, not from the table. An unknown id returns
        // no request object, and reading its status then throws.
        return server.callQueue.request(id).get("status").getAsString();
    }

    private static int channelOf(String user) {
        // The channel is the stub's record, so it reflects moves made by the server, not what the
        // application believes.
        return server.data.userByName(user).channelId;
    }

    /** The stand-in's call channel of the request, or null. */
    private static StubData.Channel callChannel(long id) {
        // A call channel is recognised only by its name "dynamic call #<id>". When no channel
        // carries that name, the result is null.
        return server.data.channels.stream().filter(channel -> ("dynamic call #" + id).equals(channel.name)).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private static TableView<CallQueueEntry> table() {
        // The table is found by its style class in the plugin view; the cast is unchecked because
        // lookup returns a plain Node.
        return (TableView<CallQueueEntry>) plugin.getView().lookup(".call-queue-table-view");
    }

    /** The row of the request shown in the table, or null. */
    private static CallQueueEntry row(long id) throws Exception {
        // row wraps rowOnFx in an FX task. Code already on the FX thread, such as press and the
        // selection in test 2, calls rowOnFx directly to avoid blocking on itself.
        return onFx(() -> rowOnFx(id));
    }

    private static CallQueueEntry rowOnFx(long id) {
        return table().getItems().stream().filter(entry -> entry.getId() == id).findFirst().orElse(null);
    }

    private static void search(String text) throws Exception {
        // Setting the field's text directly is expected to trigger the view's filtering.
        onFx(() -> { ((TextField) plugin.getView().lookup(".call-queue-search-text-field")).setText(text); return null; });
    }

    /** Fires the accept button or the menu item (by its bundle key) of the request's row. */
    private static void press(long id, String key) throws Exception {
        // The row must exist before any cell can hold it, so the button search starts only then.
        waitUntil(() -> row(id) != null, 10);
        // layout forces cells to be created for the current items. A button belongs to the request
        // when the TableCell two parents up holds the same entry object. A plain button matches by
        // its user data, a menu button by one of its items' user data. Returning false keeps
        // waitUntil polling until the cells are built.
        waitUntil(() -> onFx(() -> {
            table().layout();
            for (Node node : table().lookupAll(".call-queue-button")) {
                if (!(node.getParent().getParent() instanceof TableCell<?, ?> cell) || cell.getItem() != rowOnFx(id)) {
                    continue;
                }
                if (node instanceof Button button && key.equals(button.getUserData())) {
                    button.fire();
                    return true;
                }
                if (node instanceof MenuButton menu) {
                    for (MenuItem item : menu.getItems()) {
                        if (key.equals(item.getUserData())) {
                            item.fire();
                            return true;
                        }
                    }
                }
            }
            return false;
        }), 10);
    }

    /** A REST token of the other console's user. */
    private static String otherToken() {
        // The token is issued for user id 2, with the SHA-256 hex of the password "dispatcher2",
        // and is used for REST calls that bypass the application.
        return server.issueToken(2, DigestUtils.sha256Hex("dispatcher2"));
    }

    /** Closes the requests still open on the stand-in, as the other console would. */
    private static void closeAll() throws Exception {
        // One token serves every close in the loop.
        String otherToken = otherToken();
        // The copy protects the loop, since closes arriving as events may change the service list
        // while it is being walked.
        for (CallQueueEntry entry : new ArrayList<>(plugin.getCallQueueEntryService().getCallQueueEntries())) {
            JsonObject request = server.callQueue.request(entry.getId());
            // Requests unknown to the stub or already closed are skipped, so each open request
            // gets exactly one close request.
            if (request != null && !"closed".equals(request.get("status").getAsString())) {
                new CloseCallQueueEntryRequest("https://127.0.0.1", port, otherToken, entry).execute();
            }
        }
        // The wait ends when every shown entry is closed. With closed requests hidden, that means
        // the table is empty.
        waitUntil(() -> onFx(() -> table().getItems().stream().noneMatch(entry -> !"closed".equals(entry.getStatus()))), 10);
    }

    private static boolean trustCertificate() {
        // The window list is copied because firing the button can close a window during the loop.
        // Only the first showing dialog is answered per call.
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
