// Tests of the chat end to end: two consoles' chat plugins, their views and message managers against
// the stand-in server's chat relay (stubs/).
package norvivex.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.login.PasswordCodec;
import norvivex.plugins.chat2.ChatPlugin;
import norvivex.plugins.chat2.contact.Contact;
import norvivex.plugins.chat2.contact.ContactType;
import norvivex.plugins.chat2.message.AcknowledgeState;
import norvivex.plugins.chat2.message.Message;
import norvivex.plugins.chat2.view.ChatView;
import norvivex.security.tls.NorvivexTls;
import norvivex.security.tls.TlsTrustException;
import norvivex.service.ConnectionSettings;
import norvivex.service.NorvivexService;

class ChatJobsTest {

    private static int port;

    @BeforeAll
    static void startStandIns() throws Exception {
        if (NorvivexDC.APPLICATION_CONTEXT.getHomeDir() == null) {
            NorvivexDC.APPLICATION_CONTEXT.setParameters(
                    new String[]{"-hd", Files.createTempDirectory("norvivex-home").toString()});
        }
        CountDownLatch started = new CountDownLatch(1);
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyRunning) {
            started.countDown();
        }
        assertTrue(started.await(10, TimeUnit.SECONDS));
        port = StubServer.start(0);
        ConnectionSettings endpoint = NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
        endpoint.putApplicationSetting(1, "127.0.0.1");
        endpoint.putApplicationSetting(0, String.valueOf(port));
        X509Certificate certificate = StubServer.certificate();
        NorvivexTls.setPrompt(new NorvivexTls.TlsTrustPrompt() {
            @Override
            public boolean confirm(TlsTrustException failure) {
                return certificate.equals(failure.getServerCertificate());
            }

            @Override
            public void reportBlocked(TlsTrustException failure) {
            }
        });
    }

    private static ChatPlugin sender;
    private static ChatPlugin receiver;

    @BeforeAll
    static void openConsoles() throws Exception {
        sender = open(Globals.SERVICE, "dispatcher1");
        receiver = open(new NorvivexService(), "dispatcher2");
    }

    @AfterAll
    static void stopStandIns() {
        StubServer.stop();
    }

    @Test
    void textReachesTheOtherConsoleWhichReadsItAndTheSenderAcknowledges() throws Exception {
        ChatView senderView = onFx(() -> (ChatView) sender.getView());
        ChatView receiverView = onFx(() -> (ChatView) receiver.getView());
        // The receiver has the conversation with dispatcher1 open, the sender picks dispatcher2.
        assertTrue(waitFor(() -> onFxQuiet(() -> pick(receiverView, "dispatcher1") && pick(senderView, "dispatcher2"))));
        onFx(() -> {
            senderView.getComposeField().setText("Unit 7 to the north gate");
            senderView.getComposeField().fireEvent(new javafx.event.ActionEvent());
            return null;
        });

        assertTrue(waitFor(() -> onFxQuiet(() -> receiverView.getMessagesController().getSortedMessages().size() == 1)));
        Message received = onFx(() -> receiverView.getMessagesController().getSortedMessages().getFirst());
        assertEquals("Unit 7 to the north gate", received.getText());
        Message sent = sender.getMessageManager().getMessage(received.getId());
        assertTrue(waitFor(() -> sent.getAcknowledgeState() == AcknowledgeState.READ), "SENT -> SEEN -> READ");
        assertTrue(StubServer.running().command("chats").contains("state 3: Unit 7"));

        onFx(() -> {
            senderView.getMessagesController().onMessageAcknowledgeIconClicked(sent);
            return null;
        });
        assertTrue(waitFor(() -> received.getAcknowledgeState() == AcknowledgeState.ACKNOWLEDGED));
    }

    @Test
    void channelContactsFollowTheChannelsAndAChannelMessageReachesItsMembers() throws Exception {
        StubServer.running().command("channel-add Briefing");
        assertTrue(waitFor(() -> channel(sender, "Briefing") != null), "added");
        int id = channel(sender, "Briefing").getId();
        StubServer.running().command("channel-rename " + id + " Briefing north");
        assertTrue(waitFor(() -> channel(sender, "Briefing north") != null), "renamed");
        StubServer.running().command("channel-remove " + id);
        assertTrue(waitFor(() -> channel(sender, "Briefing north") == null), "removed");

        StubServer server = StubServer.running();
        server.moveUser(server.data.userByName("dispatcher2"), 1);
        assertTrue(waitFor(() -> channel(sender, "Dispatch") != null));
        sender.getMessageManager().sendText("All units: briefing at 8", channel(sender, "Dispatch"), false, false, false, false);
        assertTrue(waitFor(() -> receiver.getMessageManager().getMessages().stream().anyMatch(m ->
                m.getReceiver().getType() == ContactType.CHANNEL && "All units: briefing at 8".equals(m.getText()))));
    }

    private static Contact channel(ChatPlugin chat, String name) {
        return onFxQuiet(() -> chat.getContacts().stream().anyMatch(c -> c.getType() == ContactType.CHANNEL && name.equals(c.getName())))
                ? chat.getContacts().stream().filter(c -> c.getType() == ContactType.CHANNEL && name.equals(c.getName())).findFirst().orElse(null)
                : null;
    }

    private static boolean pick(ChatView view, String name) {
        for (Contact contact : view.getContactList().getItems()) {
            if (name.equals(contact.getName())) {
                view.getContactList().getSelectionModel().select(contact);
                return true;
            }
        }
        return false;
    }

    /**
     * Logs in; the chat of the console's own service is the one its plugin manager joins, a second
     * console in this JVM gets one of its own (plugins are bound to the console's service).
     */
    static ChatPlugin open(NorvivexService service, String name) throws Exception {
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
        service.connectToServer("127.0.0.1", port, name, PasswordCodec.toWire(name, null));
        assertTrue(connected.await(20, TimeUnit.SECONDS), name + " logged in");
        if (service == Globals.SERVICE) {
            ChatPlugin chat = service.getPluginManager().getPlugin(ChatPlugin.class);
            assertTrue(waitFor(chat::isEnabled));
            return chat;
        }
        ChatPlugin chat = new ChatPlugin(service);
        service.addProtocolHandler(chat.getProtocolHandler());
        chat.enable();
        chat.onConnected();
        return chat;
    }

    static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    static boolean onFxQuiet(Callable<Boolean> work) {
        try {
            return onFx(work);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
