// Tests of the chat end to end: two consoles' chat plugins, their views and message managers against
// the stand-in server's chat relay (stubs/).
package norvivex.stub;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norvivex.Globals;
import norvivex.dc.core.AppDriver;
import norvivex.dc.login.PasswordCodec;
import norvivex.plugins.chat2.ChatPlugin;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.chat2.contact.Contact;
import norvivex.plugins.chat2.contact.ContactType;
import norvivex.plugins.chat2.message.AcknowledgeState;
import norvivex.plugins.chat2.message.Message;
import norvivex.plugins.chat2.view.ChatView;
import norvivex.service.NorvivexService;
import norvivex.service.connection.ConnectionServiceListener;

/**
 * One stub server, the application logged in as dispatcher1, and one extra console for dispatcher2
 * in this JVM are shared by all tests, so messages and user moves from one test stay visible to
 * the others.
 */
class ChatJobsTest {

    @TempDir
    static Path home;
    /**
     * StubServer.start(0) picks a free port, and open also needs it for the second login.
     */
    private static int port;
    /**
     * sender is the application's own chat plugin, taken from Globals.SERVICE after the
     * application is enabled.
     */
    private static ChatPlugin sender;
    /**
     * receiver is built by open on a separate NorvivexService, so its contacts and messages are
     * independent of the application's.
     */
    private static ChatPlugin receiver;

    /** dispatcher1 in the real application, dispatcher2 as a second console of this JVM. */
    @BeforeAll
    static void startStandInAndConsoles() throws Exception {
        port = StubServer.start(0);
        AppDriver.start("-hd", home.toString(), "-u", "dispatcher1", "-p", "dispatcher1",
                "-s", "127.0.0.1", "-sp", String.valueOf(port), "-al");
        AppDriver.waitUntil(() -> Globals.APP != null && Globals.APP.getStage() != null, 60);
        // This polls until the certificate dialog appears and its OK button has been fired.
        AppDriver.waitUntil(() -> onFx(ChatJobsTest::trustCertificate), 60);
        sender = Globals.SERVICE.getPluginManager().getPlugin(ChatPlugin.class);
        // The second console is opened only after the application's chat plugin is enabled.
        AppDriver.waitUntil(() -> sender.isEnabled(), 60);
        receiver = open(new NorvivexService(), "dispatcher2");
        // The second login renews the shared server session: the tests start once its event stream
        // serves pings again.
        AtomicInteger pings = new AtomicInteger();
        // The listener counts "ping" events on the application's connection from this point on,
        // that is, only after the second login.
        ConnectionPlugin.getConnectionService().addListener(new ConnectionServiceListener() {
            @Override
            public void onDataReceived(String type, String data) {
                if (type.equals("ping")) {
                    pings.incrementAndGet();
                }
            }
        });
        // The token check makes sure the pings come on a session whose current token the stub
        // still accepts. The wait allows 40 s.
        AppDriver.waitUntil(() -> pings.get() >= 2
                && StubServer.running().isValidToken(ConnectionPlugin.getConnectionService().getToken()), 40);
    }

    @AfterAll
    static void stopStandIns() {
        StubServer.stop();
    }

    @Test
    void textReachesTheOtherConsoleWhichReadsItAndTheSenderAcknowledges() throws Exception {
        // The views are fetched on the FX thread.
        ChatView senderView = onFx(() -> (ChatView) sender.getView());
        ChatView receiverView = onFx(() -> (ChatView) receiver.getView());
        // The receiver has the conversation with dispatcher1 open, the sender picks dispatcher2.
        assertTrue(waitFor(() -> onFxQuiet(() -> pick(receiverView, "dispatcher1") && pick(senderView, "dispatcher2"))));
        // The text is set and an ENTER key press is fired at the compose field in one FX task.
        // That is how the view is made to send, as a user's Enter would.
        onFx(() -> {
            senderView.getComposeField().setText("Unit 7 to the north gate");
            senderView.getComposeField().fireEvent(enter());
            return null;
        });

        // The receiver's list is polled through onFxQuiet, so a failed FX call just means the
        // message has not arrived yet.
        assertTrue(waitFor(() -> onFxQuiet(() -> receiverView.getMessagesController().getSortedMessages().stream()
                .anyMatch(m -> "Unit 7 to the north gate".equals(m.getText())))));
        // The message object found here is kept. Its id finds the sender's copy, and its
        // acknowledge state is read again later.
        Message received = onFx(() -> receiverView.getMessagesController().getSortedMessages().stream()
                .filter(m -> "Unit 7 to the north gate".equals(m.getText())).findFirst().orElseThrow());
        Message sent = sender.getMessageManager().getMessage(received.getId());
        assertTrue(waitFor(() -> sent.getAcknowledgeState() == AcknowledgeState.READ), "SENT -> SEEN -> READ");
        // The stub's chats listing is matched as literal text and must show the state line for
        // this message.
        assertTrue(StubServer.running().command("chats").contains("state 3: Unit 7"));

        onFx(() -> {
            // The acknowledge icon is clicked on the sender's copy. The receiver's own object must
            // then change to ACKNOWLEDGED, which shows the change travels back over the relay.
            senderView.getMessagesController().onMessageAcknowledgeIconClicked(sent);
            return null;
        });
        assertTrue(waitFor(() -> received.getAcknowledgeState() == AcknowledgeState.ACKNOWLEDGED));
    }

    @Test
    void channelContactsFollowTheChannelsAndAChannelMessageReachesItsMembers() throws Exception {
        StubServer.running().command("channel-add Briefing");
        assertTrue(waitFor(() -> channel(sender, "Briefing") != null), "added");
        // The id is taken right after the add. The stub's rename and remove commands address the
        // channel by this id.
        int id = channel(sender, "Briefing").getId();
        StubServer.running().command("channel-rename " + id + " Briefing north");
        assertTrue(waitFor(() -> channel(sender, "Briefing north") != null), "renamed");
        StubServer.running().command("channel-remove " + id);
        assertTrue(waitFor(() -> channel(sender, "Briefing north") == null), "removed");

        StubServer server = StubServer.running();
        // dispatcher2 is moved before sending, so the channel message has it among its recipients.
        // The receiver check accepts only a message whose receiver is a channel contact.
        server.moveUser(server.data.userByName("dispatcher2"), 1);
        assertTrue(waitFor(() -> channel(sender, "Dispatch") != null));
        sender.getMessageManager().sendText("All units: briefing at 8", channel(sender, "Dispatch"), false, false, false, false);
        assertTrue(waitFor(() -> receiver.getMessageManager().getMessages().stream().anyMatch(m ->
                m.getReceiver().getType() == ContactType.CHANNEL && "All units: briefing at 8".equals(m.getText()))));
    }

    @Test
    void channelStatusesShowOnBothConsolesAndFollowChangesAndDeletes() throws Exception {
        // The sender's permitted status catalogue must hold exactly two entries before any status
        // is set.
        assertTrue(waitFor(() -> sender.getStatusMessageManager().getPermittedStatusMessages().size() == 2), "catalogue");
        ChatView senderView = onFx(() -> (ChatView) sender.getView());
        ChatView receiverView = onFx(() -> (ChatView) receiver.getView());
        // Both views must have Dispatch selected, because the channel status label shows the
        // selected channel's status.
        assertTrue(waitFor(() -> onFxQuiet(() -> pick(senderView, "Dispatch") && pick(receiverView, "Dispatch"))));
        StubServer server = StubServer.running();
        server.command("cs-set 1 2");
        // The expected text is that of status message 2, the one stm-update rewrites next.
        assertTrue(waitFor(() -> shows(senderView, "Need backup") && shows(receiverView, "Need backup")));
        server.command("stm-update 2 red Need backup now");
        // Only the catalogue entry changes, yet the receiver's label must follow without the
        // status being set again.
        assertTrue(waitFor(() -> shows(receiverView, "Need backup now")));
        server.command("cs-delete 1");
        // After cs-delete both labels must be empty.
        assertTrue(waitFor(() -> shows(senderView, "") && shows(receiverView, "")));
        server.command("stm-delete 1");
        // Deleting catalogue entry 1 must leave entry 2 with its updated text.
        assertTrue(waitFor(() -> sender.getStatusMessageManager().getPermittedSTMById(1) == null));
        assertEquals("Need backup now", sender.getStatusMessageManager().getPermittedSTMById(2).getText());
    }

    @Test
    void fileReachesTheOtherConsoleWithAPreviewIsSavedAndDeleted(@TempDir Path dir) throws Exception {
        File image = dir.resolve("gate.png").toFile();
        // A 40x30 PNG is written, with the pixels a new BufferedImage starts with.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        // The contact list is read on the FX thread.
        Contact dispatcher2 = onFx(() -> sender.getContacts().stream().filter(c -> "dispatcher2".equals(c.getName())).findFirst().orElseThrow());
        sender.getMessageManager().sendFiles(List.of(image), dispatcher2, false);
        assertTrue(waitFor(() -> received(receiver, "gate.png") != null));
        Message message = received(receiver, "gate.png");

        // The preview is requested explicitly before the thumbnail is expected.
        receiver.getMessageManager().reDownloadPreview(message);
        assertTrue(waitFor(() -> receiver.getMessageManager().getThumbnail(message.getFileId()) != null));
        // The thumbnail is 160 pixels wide although the file is 40, so its size is set by the
        // preview and not taken from the image.
        assertEquals(160, receiver.getMessageManager().getThumbnail(message.getFileId()).getImage().getWidth());
        File saved = dir.resolve("saved.png").toFile();
        CompletableFuture<Boolean> written = new CompletableFuture<>();
        // downloadFile reports success through the callback. The future turns that into a value
        // the test can wait 10 s for, and the saved bytes must equal the original's.
        receiver.getMessageManager().downloadFile(saved, message, written::complete);
        assertTrue(written.get(10, TimeUnit.SECONDS));
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(saved.toPath()));

        ChatView receiverView = onFx(() -> (ChatView) receiver.getView());
        onFx(() -> {
            // Deleting the attachment on the receiver's side must remove the message on both
            // consoles.
            receiverView.getMessagesController().onDeleteAttachment(message);
            return null;
        });
        assertTrue(waitFor(() -> received(receiver, "gate.png") == null && received(sender, "gate.png") == null));

        // The stub sends the same file as field-unit-1, so the delete is also checked on a message
        // from a field user.
        StubServer.running().command("chat-from field-unit-1 @dispatcher2 file:" + image);
        assertTrue(waitFor(() -> received(receiver, "gate.png") != null));
        Message fromField = received(receiver, "gate.png");
        onFx(() -> {
            receiverView.getMessagesController().onDeleteAttachment(fromField);
            return null;
        });
        assertTrue(waitFor(() -> received(receiver, "gate.png") == null), "a field user's file is deleted too");
    }

    @Test
    void selectedMessagesAreDeletedAsTheUserMayAndTextIsCopiedAndQuoted() throws Exception {
        StubServer server = StubServer.running();
        // ms_d 0, ms_od 1: only the user's own messages may be deleted.
        server.putUserConfig(server.data.userByName("dispatcher1"), Map.of("ms_d", "0", "ms_od", "1"));
        // The config change reaches the application asynchronously. The test waits until the
        // current user's ms_od reads "1" before relying on it.
        assertTrue(waitFor(() -> "1".equals(Globals.SERVICE.getUserManager().getCurrentUser().getConfigOrDefault("ms_od", "0"))));
        ChatView view = onFx(() -> (ChatView) sender.getView());
        assertTrue(waitFor(() -> onFxQuiet(() -> pick(view, "patrol1"))));
        Contact patrol = onFx(() -> view.getContactList().getSelectionModel().getSelectedItem());
        sender.getMessageManager().sendText("Mine to delete", patrol, false, false, false, false);
        server.command("chat-send patrol1 dispatcher1 Theirs stays");
        // The conversation holds exactly two messages: the sender's own one and the one patrol1
        // sent through the stub.
        assertTrue(waitFor(() -> onFxQuiet(() -> view.getMessagesController().getSortedMessages().size() == 2)));

        onFx(() -> {
            // The toolbar button is fired so the chat view is shown and its message cells exist
            // before selection mode starts.
            sender.getToolbarButton().fire();
            view.getMessagesController().onStartSelectMessages();
            return null;
        });
        // Only visible check boxes are counted. Two visible, all unchecked, means selection mode
        // shows one box per message.
        assertTrue(waitFor(() -> onFxQuiet(() -> checkBoxes(view).size() == 2)), "shown unchecked");
        onFx(() -> {
            view.getMessagesController().selectAllMessages();
            return null;
        });
        assertTrue(waitFor(() -> onFxQuiet(() -> checkBoxes(view).stream().allMatch(CheckBox::isSelected))), "checked at once");
        onFx(() -> {
            // Both messages are selected, but under ms_d 0 and ms_od 1 only the sender's own
            // message may be deleted, so one message remains.
            view.getMessagesController().deleteSelected();
            return null;
        });
        assertTrue(waitFor(() -> onFxQuiet(() -> view.getMessagesController().getSortedMessages().size() == 1)));
        Message left = onFx(() -> view.getMessagesController().getSortedMessages().getFirst());
        assertEquals("Theirs stays", left.getText());

        assertEquals("Theirs stays", onFx(() -> {
            // onCopy and the clipboard read run in the same FX task, so the read sees what onCopy
            // just placed there.
            view.getMessagesController().onCopy(left);
            return Clipboard.getSystemClipboard().getString();
        }));
        onFx(() -> {
            view.getComposeField().setText("Confirmed");
            // The compose text is set before quoting, yet the sent text must have the quote line
            // first and "Confirmed" after it.
            view.getMessagesController().onQuote(left);
            view.getComposeField().fireEvent(enter());
            return null;
        });
        assertTrue(waitFor(() -> server.command("chats").contains("> Theirs stays\nConfirmed")), "on separate lines");
    }

    @Test
    void anImageForFaceRecognitionIsCheckedOnConfirmAndTheResultGoesBackOrTheRejection(@TempDir Path dir) throws Exception {
        BufferedImage picture = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        // The fixed seed 7 gives the same pixels on every run.
        java.util.Random noise = new java.util.Random(7);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                picture.setRGB(x, y, noise.nextInt());
            }
        }
        File image = dir.resolve("crowd_face_recognition.jpg").toFile();
        ImageIO.write(picture, "jpg", image);
        StubServer server = StubServer.running();
        server.command("chat-from field-unit-1 @dispatcher1 file:" + image);
        // The first dialog announces the image for face recognition and is answered YES. The
        // second shows the service's answer and is answered YES too.
        assertTrue(waitFor(() -> onFxQuiet(() -> answer("was sent for face recognition", ButtonBar.ButtonData.YES))), "image shown");
        // The expected region is the middle half of the 300x200 picture: 75 = 300/4, 50 = 200/4,
        // 150 = 300/2 and 100 = 200/2.
        assertTrue(waitFor(() -> onFxQuiet(() -> answer("Image 300x200, Region 75,50 150x100", ButtonBar.ButtonData.YES))), "service answer");
        // After confirmation, a result file and an in-progress notice must appear in the stub's
        // chats listing.
        assertTrue(waitFor(() -> server.command("chats").contains("file crowd_face_recognition_result.jpg")));
        assertTrue(server.command("chats").contains("Face recognition of crowd_face_recognition.jpg is in progress."));

        server.command("chat-from field-unit-1 @dispatcher1 file:" + image);
        // Answering NO on the first dialog of a second copy must send a rejection notice instead.
        assertTrue(waitFor(() -> onFxQuiet(() -> answer("was sent for face recognition", ButtonBar.ButtonData.NO))));
        assertTrue(waitFor(() -> server.command("chats").contains("Face recognition of crowd_face_recognition.jpg was rejected.")));
    }

    private static KeyEvent enter() {
        // The event is a KEY_PRESSED ENTER with no modifiers.
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false);
    }

    /** The check boxes of the shown message cells. */
    private static List<CheckBox> checkBoxes(ChatView view) {
        // The lookup can also find check boxes that are not visible, and those are filtered out.
        return view.lookupAll(".check-box").stream().filter(Node::isVisible).map(node -> (CheckBox) node).toList();
    }

    /** Presses the button of the given kind in the shown dialog whose header holds the text. */
    private static boolean answer(String header, ButtonBar.ButtonData button) {
        // The window list is copied because firing a button can close its window during the loop.
        // Dialogs without a header never match.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane
                    && pane.getHeaderText() != null && pane.getHeaderText().contains(header)) {
                pane.getButtonTypes().stream().filter(type -> type.getButtonData() == button)
                        .map(type -> (Button) pane.lookupButton(type)).findFirst().orElseThrow().fire();
                return true;
            }
        }
        return false;
    }

    private static Message received(ChatPlugin chat, String fileName) {
        // The match is first checked on the FX thread. The result is null when no message has the
        // file name or when the FX call fails.
        return onFxQuiet(() -> chat.getMessageManager().getMessages().stream().anyMatch(m -> fileName.equals(m.getFileName())))
                ? chat.getMessageManager().getMessages().stream().filter(m -> fileName.equals(m.getFileName())).findFirst().orElse(null)
                : null;
    }

    private static boolean shows(ChatView view, String status) {
        // A failed FX call counts as not showing, so waitFor keeps polling.
        return onFxQuiet(() -> status.equals(view.getChannelStatus().getText()));
    }

    private static Contact channel(ChatPlugin chat, String name) {
        // This finds a channel contact by name in the same way; null means no such channel, or
        // that the FX call failed.
        return onFxQuiet(() -> chat.getContacts().stream().anyMatch(c -> c.getType() == ContactType.CHANNEL && name.equals(c.getName())))
                ? chat.getContacts().stream().filter(c -> c.getType() == ContactType.CHANNEL && name.equals(c.getName())).findFirst().orElse(null)
                : null;
    }

    private static boolean trustCertificate() {
        // This is the same certificate confirmation as in CallQueueTest: the OK button of the
        // first showing dialog is fired.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane) {
                pane.getButtonTypes().stream().filter(type -> type.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                        .map(type -> (Button) pane.lookupButton(type)).findFirst().orElseThrow().fire();
                return true;
            }
        }
        return false;
    }

    private static boolean pick(ChatView view, String name) {
        // The first contact with the name is selected. It returns false while the contact list is
        // not yet filled, so callers poll it.
        for (Contact contact : view.getContactList().getItems()) {
            if (name.equals(contact.getName())) {
                view.getContactList().getSelectionModel().select(contact);
                return true;
            }
        }
        return false;
    }

    /** A second console: its own chat plugin joined as the plugin manager does (plugins are bound to Globals.SERVICE). */
    static ChatPlugin open(NorvivexService service, String name) throws Exception {
        // The latch opens on the first STATE_CONNECTED.
        CountDownLatch connected = new CountDownLatch(1);
        service.registerObserver(new NorvivexService.ConnectionObserver() {
            @Override
            public void onConnectionStateChanged(int state) {
                if (state == NorvivexService.STATE_CONNECTED) {
                    connected.countDown();
                }
            }

            // Errors are ignored, so a failed login shows up only as the 20 s await failing.
            @Override
            public void onError(int errorCode, String errorData) {
            }
        });
        // The second console logs in with the wire form of its name as the password, made by
        // PasswordCodec.toWire with null as the second argument.
        service.connectToServer("127.0.0.1", port, name, PasswordCodec.toWire(name, null));
        assertTrue(connected.await(20, TimeUnit.SECONDS), name + " logged in");
        // The plugin is created after the connection is up. Its protocol handler is registered
        // with this service, and onConnected is called by hand because the connect event has
        // already passed.
        ChatPlugin chat = new ChatPlugin(service);
        service.addProtocolHandler(chat.getProtocolHandler());
        chat.enable();
        chat.onConnected();
        return chat;
    }

    /**
     * The task runs on the FX queue and get waits up to 10 s. A timeout throws TimeoutException,
     * and a failure in the work comes back wrapped in an ExecutionException. Calling this from the
     * FX thread would block that thread until the timeout.
     */
    static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Any exception, including a timeout or a view not yet built, counts as false, so waitFor
     * keeps trying.
     */
    static boolean onFxQuiet(Callable<Boolean> work) {
        try {
            return onFx(work);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // There are 200 tries with 50 ms pauses, about 10 s plus the time the checks take. It
        // returns false instead of throwing, so callers wrap it in assertTrue.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
