// Tests of the console's own recording (record plugin) against the stand-in server and sound card:
// the console is Globals.SERVICE, the other console a second service that talks.
package norvivex.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.database.PersistenceHolder;
import norvivex.dc.login.PasswordCodec;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.audio.info.AudioSampleInfoService;
import norvivex.plugins.record.datastorage.messages.MessageHistory;
import norvivex.plugins.record.export.ExportDialogBuilder;
import norvivex.plugins.record.export.ExportProcessor;
import norvivex.plugins.record.settings.RecordSettings;
import norvivex.plugins.record.settings.RecordSettingsPresenter;
import norvivex.plugins.record.settings.Scheduler;
import norvivex.plugins.record.settings.SchedulerTableVBox;
import norvivex.plugins.record.view.restriction.RestrictionView;
import norvivex.dc.component.restrictions.DateTimeConditionView;
import norvivex.dc.component.restrictions.StringConditionView;
import norvivex.plugins.record.view.list_media.AudioSampleInfoListView;
import norvivex.plugins.record.view.list_messages.MessageHistoryView;
import norvivex.security.tls.NorvivexTls;
import norvivex.security.tls.TlsTrustException;
import norvivex.service.ConnectionSettings;
import norvivex.service.NorvivexService;
import norvivex.stub.audio.StubMixerProvider;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RecordJobsTest {
    /**
     * The recording console. It is Globals.SERVICE, so its record plugin is the one whose storage
     * every test checks.
     */
    private static NorvivexService me;
    /**
     * The talking console. Its own record plugin is disabled in logIn, so only the first console
     * stores anything.
     */
    private static NorvivexService other;
    private static RecordPlugin record;
    private static int port;
    /**
     * Every audio sample the record plugin reports as stored, in arrival order. The service
     * listener appends to it while the test thread reads it, which is why it is a copy-on-write
     * list.
     */
    private static final List<AudioSampleInfo> created = new CopyOnWriteArrayList<>();
    /**
     * Every chat message the record plugin reports as stored, filled the same way as created.
     */
    private static final List<MessageHistory> messages = new CopyOnWriteArrayList<>();

    /**
     * The order of steps matters here. The home parameter and the FX toolkit come first, then the
     * endpoint and trust prompt are set before any connect, and the persistence layer is opened
     * before the plugins can store anything.
     */
    @BeforeAll
    static void logIn() throws Exception {
        // Points the application at a fresh temporary directory, so settings and recordings from
        // other runs cannot change the counts.
        NorvivexDC.APPLICATION_CONTEXT.setParameters(new String[]{"-hd", Files.createTempDirectory("norvivex-home").toString()});
        CountDownLatch started = new CountDownLatch(1);
        // Platform.startup may be called only once per JVM. The latch blocks until the FX thread
        // has actually started.
        Platform.startup(started::countDown);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // Port 0 lets the stub server pick a free port. It returns that port, which is written
        // into the connection settings and used by both logins.
        port = StubServer.start(0);
        ConnectionSettings endpoint = NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
        endpoint.putApplicationSetting(1, "127.0.0.1");
        endpoint.putApplicationSetting(0, String.valueOf(port));
        X509Certificate certificate = StubServer.certificate();
        // Accepts only a certificate equal to the stub server's own. Any other trust failure is
        // refused, and a blocked connection is ignored without a message.
        NorvivexTls.setPrompt(new NorvivexTls.TlsTrustPrompt() {
            @Override
            public boolean confirm(TlsTrustException failure) {
                return certificate.equals(failure.getServerCertificate());
            }

            @Override
            public void reportBlocked(TlsTrustException failure) {
            }
        });
        PersistenceHolder.openEntityManagerFactory();
        me = Globals.SERVICE;
        other = new NorvivexService();
        login(me, "dispatcher1");
        login(other, "dispatcher2");
        // The plugins use Globals.SERVICE: the second console's own record plugin would record the
        // first console's traffic twice.
        RecordPlugin otherRecord = other.getPluginManager().getPlugin(RecordPlugin.class);
        // The plugin becomes enabled some time after login, so it is disabled only once waitFor
        // sees it enabled.
        assertTrue(waitFor(otherRecord::isEnabled));
        otherRecord.disable();
        record = me.getPluginManager().getPlugin(RecordPlugin.class);
        assertTrue(waitFor(record::isEnabled));
        // Listeners are added after the plugin is enabled, so every sample and message stored
        // during the tests lands in created and messages.
        record.getAudioSampleInfoService().addListener(created::add);
        record.getMessageHistoryService().addListener(messages::add);
    }

    /**
     * The observer is registered before connectToServer so the STATE_CONNECTED change cannot be
     * missed. Errors are ignored and show up only as the 20-second timeout failing. The observer
     * stays registered after login.
     */
    private static void login(NorvivexService service, String name) throws InterruptedException {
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
        // The password is built from the user name by PasswordCodec.toWire with a null second
        // argument.
        service.connectToServer("127.0.0.1", port, name, PasswordCodec.toWire(name, null));
        assertTrue(connected.await(20, TimeUnit.SECONDS), name + " logged in");
    }

    /**
     * Polls every 50 ms for at most 200 tries (about 10 seconds), then returns one last
     * evaluation, so a condition that turns true during the final sleep still passes. Example: a
     * condition true after 120 ms is checked at 0, 50, 100 and 150 ms, the loop stops on the
     * fourth check, and the final check returns true.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * Disconnects the talking console first, then the recording one, and stops the stub server
     * last.
     */
    @AfterAll
    static void logOut() throws InterruptedException {
        other.disconnect();
        me.disconnect();
        StubServer.stop();
    }

    @Test
    @Order(1)
    void voiceHeardIsRecordedOnlyWhileTheScheduleRecordsAudio() throws Exception {
        // One enabled row with Audio (the new row's default services): recorded all the time.
        schedule("[{\"days\":[\"Monday\"],\"time\":0,\"services\":[\"Audio\"],\"enabled\":true}]");
        // talk holds push-to-talk on the second console for about 1.5 s, which gives the recorder
        // the more than 10 packets checked below.
        talk();
        assertTrue(waitFor(() -> created.size() == 1), "a sample was stored");
        AudioSampleInfo sample = created.get(0);
        // The sample must carry the recording console's current channel and a user session for
        // dispatcher2, the speaker.
        assertEquals(me.getUserManager().getCurrentChannelId(), sample.getToChannelId());
        assertTrue(AudioSampleInfoService.getPackets(sample).size() > 10, "the frames are in the sample");
        assertEquals(me.getUserManager().getUserByName("dispatcher2").getId(),
                record.getAudioSampleInfoService().getUserSessions(sample).get(0).getUserId());
        // The persisted history, not just the listener list, holds this sample at its head.
        assertEquals(sample.getId(), record.getAudioSampleInfoService().getAllHistory().get(0).getId());

        // Audio left out of the only row, then the row disabled: nothing more is stored.
        schedule("[{\"days\":[\"Monday\"],\"time\":0,\"services\":[\"Messages\"],\"enabled\":true}]");
        talk();
        schedule("[{\"days\":[\"Monday\"],\"time\":0,\"services\":[\"Audio\"],\"enabled\":false}]");
        talk();
        // The fixed pause gives a late sample time to reach the listener before the count is
        // checked. On failure, the message lists each sample's start and duration.
        Thread.sleep(1500);
        assertEquals(1, created.size(), () -> created.stream().map(a -> a.getStartTimestamp() + "+" + a.getDuration()).toList().toString());
    }

    @Test
    @Order(2)
    void chatSeenIsRecordedOnlyWhileTheScheduleRecordsMessages() throws Exception {
        // Only Messages is recorded. The stub server injects two chats from operator addressed to
        // dispatcher1.
        schedule("[{\"days\":[\"Monday\"],\"time\":0,\"services\":[\"Messages\"],\"enabled\":true}]");
        StubServer.running().command("chat-from operator @dispatcher1 hello desk");
        StubServer.running().command("chat-from operator @dispatcher1 file:report.pdf");
        assertTrue(waitFor(() -> messages.size() == 2), "both stored");
        assertEquals("hello desk", messages.get(0).getMessage());
        assertEquals("file://report.pdf", messages.get(1).getMessage());
        assertEquals(me.getUserManager().getUserByName("operator").getId(), messages.get(0).getSource());
        assertEquals(2, record.getMessageHistoryService().getAllHistory().size());

        // With only Audio scheduled, a further chat must not reach storage. The one-second pause
        // lets it arrive before the count is read.
        schedule("[{\"days\":[\"Monday\"],\"time\":0,\"services\":[\"Audio\"],\"enabled\":true}]");
        StubServer.running().command("chat-from operator @dispatcher1 not kept");
        Thread.sleep(1000);
        assertEquals(2, record.getMessageHistoryService().getAllHistory().size());
    }

    @Test
    @Order(3)
    void theRecordViewListsNewestFirstAndLiveThenPlaysTheSelectedSample() throws Exception {
        // Filled on the FX thread and read on the test thread.
        List<TableView<?>> tables = new CopyOnWriteArrayList<>();
        // The view is built and shown in a new stage on the FX thread. Its tables are found by the
        // .record-table style class and told apart by their parent view.
        onFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene((javafx.scene.Parent) record.getView(), 1200, 800));
            stage.show();
            record.getView().lookupAll(".record-table").forEach(node -> tables.add((TableView<?>) node));
        });
        TableView<?> audio = tables.stream().filter(t -> t.getParent() instanceof AudioSampleInfoListView).findFirst().orElseThrow();
        TableView<?> chat = tables.stream().filter(t -> t.getParent() instanceof MessageHistoryView).findFirst().orElseThrow();
        // Earlier tests left one sample and two messages, with "not kept" never stored. The chat
        // table lists newest first, so the file message comes before hello desk.
        assertEquals(1, audio.getItems().size());
        assertEquals("file://report.pdf", ((MessageHistory) chat.getItems().get(0)).getMessage());
        assertEquals("hello desk", ((MessageHistory) chat.getItems().get(1)).getMessage());

        // New items appear at the top while the view is open.
        schedule("[{\"days\":[\"Monday\"],\"time\":0,\"services\":[\"Audio\",\"Messages\"],\"enabled\":true}]");
        StubServer.running().command("chat-from operator @dispatcher1 newest");
        talk();
        // While the view stays open, the new chat and the new talk must appear live, giving 2
        // samples and 3 messages.
        assertTrue(waitFor(() -> audio.getItems().size() == 2 && chat.getItems().size() == 3), "live items");
        assertEquals("newest", ((MessageHistory) chat.getItems().get(0)).getMessage());
        // created.get(1) is the second sample stored, and the view shows it at the top.
        assertEquals(created.get(1).getId(), ((AudioSampleInfo) audio.getItems().get(0)).getId());

        // The selected sample plays through the local player into the speaker.
        File speakers = StubMixerProvider.file(StubMixerProvider.SPEAKERS).toFile();
        Thread.sleep(1500);
        // Only growth after this baseline counts toward the 96,000-byte threshold below.
        long before = speakers.length();
        onFx(() -> {
            // Selects row 0, the newest sample, then fires the button inside the
            // .record-local-player node.
            audio.getSelectionModel().select(0);
            ((javafx.scene.control.Button) record.getView().lookup(".record-local-player .button")).fire();
        });
        assertTrue(waitFor(() -> speakers.length() - before > 96_000), "the sample was played");
    }

    @Test
    @Order(4)
    void aFilterShowsOnlyTheMatchingRowsAndAnInvertedRangeNothing() throws Exception {
        // Reuses the view shown in test 3, which must still be open.
        TableView<?> chat = (TableView<?>) record.getView().lookupAll(".record-table").stream()
                .filter(t -> t.getParent() instanceof MessageHistoryView).findFirst().orElseThrow();
        // The restriction panel is the first child of the message view.
        RestrictionView panel = (RestrictionView) ((MessageHistoryView) chat.getParent()).getChildren().get(0);
        onFx(() -> {
            panel.getAddButton().getItems().stream().filter(i -> i.getText().equals("Message")).findFirst().orElseThrow().fire();
            panel.lookupAll(".condition-view").stream().filter(v -> v instanceof StringConditionView<?>)
                    .forEach(v -> ((StringConditionView<?>) v).getField().setText("desk"));
            panel.getApplyButton().fire();
        });
        // Read right after onFx returns, so Apply is expected to filter the table synchronously on
        // the FX thread.
        assertEquals(List.of("hello desk"), chat.getItems().stream().map(m -> ((MessageHistory) m).getMessage()).toList());

        onFx(() -> {
            // Adds a date and time condition running from today 23:59 to today 00:00, an end
            // before its start. Applied together with the remaining conditions, it lets no row
            // through.
            panel.getAddButton().getItems().stream().filter(i -> i.getText().equals("Date and time")).findFirst().orElseThrow().fire();
            DateTimeConditionView range = (DateTimeConditionView) panel.lookupAll(".condition-view").stream()
                    .filter(v -> v instanceof DateTimeConditionView).findFirst().orElseThrow();
            range.getFromDate().setValue(LocalDate.now());
            range.getFromTime().setText("23:59");
            range.getToDate().setValue(LocalDate.now());
            range.getToTime().setText("00:00");
            panel.getApplyButton().fire();
        });
        assertTrue(chat.getItems().isEmpty(), "an inverted range shows nothing");
    }

    @Test
    @Order(5)
    void theSettingsPageMigratesTheLegacyFlagsOnceAndSavesTheEditedRows() throws Exception {
        // Seeds the legacy state: schedule JSON "1" plus the deprecated chat-enabled flag set to
        // "1". The settings page is expected to turn these into one row.
        RecordSettings settings = NorvivexDC.SETTINGS.getSettings(RecordSettings.class);
        settings.setRecordSheduleJson("1");
        settings.putApplicationSetting(RecordSettings.RECORD_CHAT_ENABLED_KEY_DEPRECATED, "1");
        List<Scheduler> items = new CopyOnWriteArrayList<>();
        RecordSettingsPresenter[] page = new RecordSettingsPresenter[1];
        onFx(() -> {
            // The scheduler table is the first child of the settings presenter's view.
            page[0] = (RecordSettingsPresenter) record.getSettingsView();
            SchedulerTableVBox table = (SchedulerTableVBox) page[0].getView().getChildren().get(0);
            // Copies the rows as migrated, before any edit.
            items.addAll(table.getItems());
            ((Button) table.lookupAll(".button").iterator().next()).fire();
            table.getItems().get(1).getServices().remove(Scheduler.Services.Messages);
            table.getItems().get(1).setTime(8 * 60);
            page[0].onSave();
        });
        // The migrated row records Audio and Messages, on Monday, and is enabled.
        assertEquals(List.of(Scheduler.Services.Audio, Scheduler.Services.Messages), items.get(0).getServices());
        assertEquals(List.of(Scheduler.Days.Monday), items.get(0).getDays());
        assertTrue(items.get(0).isEnabled());
        // Read back from the settings after onSave. Index 1 is the edited row.
        List<Scheduler> saved = List.copyOf(RecordSettingsPresenter.getShedulerFromSettings(settings));
        assertEquals(2, saved.size());
        assertEquals(480, saved.get(1).getTime());
        assertTrue(!saved.get(1).getServices().contains(Scheduler.Services.Messages));
    }

    @Test
    @Order(6)
    void theRecorderStateIndicatorsFollowTheSchedule() throws Exception {
        // Only the schedule changes here; no talk or chat is needed for the indicators to switch
        // between the "on" and "off" style classes.
        schedule("[{\"days\":[\"Monday\"],\"time\":0,\"services\":[\"Messages\"],\"enabled\":true}]");
        // Indicators are indexed by Services ordinal. The list is copied once, and the same nodes
        // are expected to change their classes in place.
        List<javafx.scene.Node> indicators = List.copyOf(record.getView().lookupAll(".recorder-state-indicator"));
        assertTrue(waitFor(() -> indicators.get(Scheduler.Services.Messages.ordinal()).getStyleClass().contains("on")
                && indicators.get(Scheduler.Services.Audio.ordinal()).getStyleClass().contains("off")), "chat on, audio off");
        schedule("[{\"days\":[\"Monday\"],\"time\":0,\"services\":[\"Audio\"],\"enabled\":true}]");
        assertTrue(waitFor(() -> indicators.get(Scheduler.Services.Messages.ordinal()).getStyleClass().contains("off")
                && indicators.get(Scheduler.Services.Audio.ordinal()).getStyleClass().contains("on")), "audio on, chat off");
    }

    @Test
    @Order(7)
    void theExportWritesTheChosenServicesOfTheRangeIntoTheFolder() throws Exception {
        // The range runs from one hour ago to one minute ahead, covering every recording the
        // earlier tests made.
        Path folder = Files.createTempDirectory("record-export");
        long now = System.currentTimeMillis();
        new ExportProcessor(new ExportDialogBuilder.ExportInfoRecord(
                List.of(Scheduler.Services.Audio, Scheduler.Services.Messages), now - 3_600_000, now + 60_000, folder.toString())).doExport();
        String messagesCsv = Files.readString(folder.resolve("messages.csv"));
        // messages.csv is expected to hold semicolon-separated quoted fields: sender, recipient,
        // message.
        assertTrue(messagesCsv.contains("\"operator\";\"dispatcher1\";\"hello desk\""), messagesCsv);
        assertTrue(messagesCsv.contains("file://report.pdf"));
        List<String> audioCsv = Files.readAllLines(folder.resolve("audio.csv"));
        // One header line plus one line per stored sample.
        assertEquals(created.size() + 1, audioCsv.size());
        // Each sample's audio goes to its own audio_<id>.bin file.
        assertTrue(Files.size(folder.resolve("audio_" + created.get(0).getId() + ".bin")) > 1000);
        assertTrue(!Files.exists(folder.resolve("positions.csv")), "positions were not chosen");

        // A range before the recordings: the files hold only their header.
        Path empty = Files.createTempDirectory("record-export");
        new ExportProcessor(new ExportDialogBuilder.ExportInfoRecord(
                List.of(Scheduler.Services.Messages), now - 7_200_000, now - 3_600_000, empty.toString())).doExport();
        assertEquals(1, Files.readAllLines(empty.resolve("messages.csv")).size());
    }

    /**
     * Runs the block on the FX thread and waits up to 10 seconds. The latch is counted down in
     * finally, so the wait ends even when the block throws.
     */
    private static void onFx(Runnable runnable) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                runnable.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Writing the schedule JSON is the only way a test changes what is recorded. Each row gives
     * its days, a time in minutes, its services and an enabled flag.
     */
    private static void schedule(String json) {
        NorvivexDC.SETTINGS.getSettings(RecordSettings.class).setRecordSheduleJson(json);
    }

    /**
     * Presses push-to-talk on the second console, waits for the grant, holds for 1.5 s, releases,
     * then waits until capture stops, so the sample is complete before the caller checks it.
     */
    private static void talk() throws Exception {
        other.getPttManager().requestOrTogglePtt(true, false);
        assertTrue(waitFor(() -> other.getPttManager().getPtt().isGranted()));
        Thread.sleep(1500);
        other.getPttManager().requestOrTogglePtt(false, false);
        assertTrue(waitFor(() -> !other.getAudioEngine().isCapturing()));
    }
}
