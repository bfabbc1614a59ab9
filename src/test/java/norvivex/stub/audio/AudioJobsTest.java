// Tests of the console's audio jobs (join-to-talk, terminate, select-to-PTT, multi-listen, gong,
// notification sounds, device switch) against the stand-in server and the stand-in sound card.
package norvivex.stub.audio;

import static norvivex.stub.audio.PttVoiceTest.peak;
import static norvivex.stub.audio.PttVoiceTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import de.vontis.vontis.NorvivexProto;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norvivex.Globals;
import norvivex.audio.AudioListener;
import norvivex.dc.common.operations.GongStartOperation;
import norvivex.dc.common.operations.GongStopOperation;
import norvivex.dc.common.operations.SwitchAudioDeviceOperation;
import norvivex.dc.common.operations.TerminateCallOperation;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.window.settings.AudioVideoSettingsPresenter;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.modules.audio.AudioEngine;
import norvivex.modules.multimedia.data.AudioSet;
import norvivex.modules.multimedia.data.AudioSettings;
import norvivex.modules.multimedia.data.OutputSoundType;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.join_to_talk.JoinToTalkPlugin;
import norvivex.plugins.multilisten.MultiListenPlugin;
import norvivex.plugins.multilisten.MultiListenSettings;
import norvivex.plugins.select_to_ptt.SelectToPttPlugin;
import norvivex.service.AudioVideoSettings;
import norvivex.service.MessageType;
import norvivex.service.NorvivexService;
import norvivex.stub.StubServer;

/**
 * me is the console's own service and other a second service logged in as dispatcher2. After each
 * test both release PTT and return to channel 0, so every test starts idle in the root channel.
 */
public class AudioJobsTest {
    private static NorvivexService me;
    private static NorvivexService other;
    private static MultiListenSettings multiListenSettings;
    /**
     * A copy-on-write list, because the audio callback adds sender names from another thread while
     * the test reads them.
     */
    private static final List<String> otherHeard = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void logIn() throws Exception {
        PttVoiceTest.startStandIns();
        // The console itself is Globals.SERVICE; the other console is a second service.
        me = Globals.SERVICE;
        connect(me, "dispatcher1");
        // The first read fills the settings' cache from storage: done here, before any listening
        // change, so that it cannot race the handler's first write and cache the older value.
        multiListenSettings = NorvivexDC.SETTINGS.getSettings(MultiListenSettings.class);
        multiListenSettings.getLastMultilistenChannelIds();
        other = PttVoiceTest.login("dispatcher2");
        // Records only who was heard; sent frames are ignored.
        other.addAudioListener(new AudioListener() {
            @Override
            public void onVoiceSent(byte[] frame, User currentUser, Channel currentChannel) {
            }

            @Override
            public void onVoiceReceived(byte[] frame, User userFrom, Channel userChannel) {
                otherHeard.add(userFrom.getName());
            }
        });
    }

    @AfterAll
    static void logOut() throws InterruptedException {
        me.disconnect();
        other.disconnect();
        // The next test class finds the console disconnected.
        assertTrue(waitFor(() -> me.getServiceState() == NorvivexService.STATE_DISCONNECTED
                && other.getServiceState() == NorvivexService.STATE_DISCONNECTED));
        PttVoiceTest.stopStandIns();
    }

    @AfterEach
    void backToRoot() throws Exception {
        me.getPttManager().requestOrTogglePtt(false, true);
        other.getPttManager().requestOrTogglePtt(false, true);
        // joinOn returns at once for a user already in channel 0, so no message is sent then.
        joinOn(me, 0);
        joinOn(other, 0);
        otherHeard.clear();
    }

    @Test
    void joinToTalkJoinsThenTalks() throws Exception {
        JoinToTalkPlugin joinToTalk = me.getPluginManager().getPlugin(JoinToTalkPlugin.class);
        // Runs on the FX thread. Joining channel 1 and the following grant are awaited separately.
        onFx(() -> joinToTalk.joinAndTalk(1));
        assertTrue(waitFor(() -> me.getUserManager().getCurrentChannelId() == 1), "joined");
        assertTrue(waitFor(() -> me.getPttManager().getPtt().isGranted()), "talking once joined");
    }

    @Test
    void terminateCallReleasesThePtt() throws Exception {
        me.getPttManager().requestOrTogglePtt(true, false);
        assertTrue(waitFor(() -> me.getPttManager().getPtt().isGranted()));
        assertTrue(waitFor(() -> me.getAudioEngine().isCapturing()));
        // The grant is already gone when run returns, as the next line asserts without waiting.
        // Capture stops a little later, so that is polled.
        new TerminateCallOperation().run();
        assertFalse(me.getPttManager().getPtt().isGranted());
        assertTrue(waitFor(() -> !me.getAudioEngine().isCapturing()), "capture stops");
        // The floor is free again on the server: the other console's press (repeated while the
        // release is still on its way) is granted.
        assertTrue(waitFor(() -> {
            // A request is sent only when none is pending or granted, so a press refused while the
            // release is still in flight is retried on the next poll.
            if (!other.getPttManager().getPtt().isRequested() && !other.getPttManager().getPtt().isGranted()) {
                other.getPttManager().requestOrTogglePtt(true, false);
            }
            return other.getPttManager().getPtt().isGranted();
        }));
    }

    @Test
    void selectToPttRefusesUntilTheChannelIsClicked() throws Exception {
        SelectToPttPlugin selectToPtt = me.getPluginManager().getPlugin(SelectToPttPlugin.class);
        // In channel 3, select-to-PTT is in force: PTT needs a click on the channel.
        joinOn(me, 3);
        assertTrue(selectToPtt.isNeededSelect());
        // The 3 s after the join run out: PTT is refused and nothing is asked of the server.
        assertTrue(waitFor(() -> selectToPtt.getTimeLeft() == 0));
        assertFalse(me.getPttManager().canRequestOrTogglePtt());
        me.getPttManager().requestOrTogglePtt(true, false);
        Thread.sleep(300);
        // After 300 ms, no request may be pending or granted.
        assertFalse(me.getPttManager().getPtt().isRequested() || me.getPttManager().getPtt().isGranted());
        // Clicking the channel allows PTT for the timeout.
        Channel channel = me.getPluginManager().getPlugin(ChannelPlugin.class).getChannel(3);
        // onFx blocks until the click has been handled on the FX thread, so canRequestOrTogglePtt
        // already sees it.
        onFx(() -> selectToPtt.onChannelClicked(channel));
        assertTrue(me.getPttManager().canRequestOrTogglePtt());
        me.getPttManager().requestOrTogglePtt(true, false);
        assertTrue(waitFor(() -> me.getPttManager().getPtt().isGranted()), "granted after the click");
    }

    @Test
    void multiListenFollowsTheServerAndItsVolume() throws Exception {
        // When the plugin is not loaded, only its protocol handler is added, so the server's
        // listening changes still reach the settings and the channel.
        if (me.getPluginManager().getPlugin(MultiListenPlugin.class) == null) {
            me.addProtocolHandler(new MultiListenPlugin().getProtocolHandler());
        }
        MultiListenSettings settings = multiListenSettings;
        Channel operations = me.getPluginManager().getPlugin(ChannelPlugin.class).getChannel(2);
        User user = me.getUserManager().getCurrentUser();
        // The positive entry 2 asks the server to add channel 2 to the user's listened channels.
        listen(user, 2);
        // Switched on and remembered in one step on the FX thread.
        assertTrue(waitFor(() -> List.of(2).equals(settings.getLastMultilistenChannelIds())), "remembered: " + settings.getLastMultilistenChannelIds() + ", listening " + operations.isListening());
        assertTrue(operations.isListening(), "listening switched on");

        // The other console talks in the listened channel; it is heard here on the channel's device.
        operations.setAudioDeviceName(StubMixerProvider.SPEAKERS);
        operations.setVolumeLevel(90);
        File speakers = StubMixerProvider.file(StubMixerProvider.SPEAKERS).toFile();
        joinOn(other, 2);
        // Only bytes after this offset count, which leaves out output from earlier tests.
        long start = speakers.length();
        other.getPttManager().requestOrTogglePtt(true, false);
        assertTrue(waitFor(() -> other.getPttManager().getPtt().isGranted()));
        // More than 48,000 bytes means more than half a second of 48 kHz mono 16-bit audio.
        assertTrue(waitFor(() -> speakers.length() - start > 48_000), "heard while listening");
        long beforeVolume = speakers.length();
        // The other console asks the server to set this user's listened channel 2 to volume 20.
        other.getConnectionManager().sendMessage(MessageType.Notification, NorvivexProto.Notification.newBuilder()
                .addUserId(user.getId())
                .setType("listening_channel_volume")
                .addConfig(keyValue("channel_id", "2"))
                .addConfig(keyValue("action", "set"))
                .addConfig(keyValue("volume", "20")));
        Thread.sleep(500);
        // afterVolume marks where the quiet part starts, 500 ms after the request. One more second
        // is then recorded before the talk stops.
        long afterVolume = speakers.length();
        Thread.sleep(1000);
        other.getPttManager().requestOrTogglePtt(false, false);
        int loud = peak(speakers, start, beforeVolume);
        int quiet = peak(speakers, afterVolume, speakers.length());
        // Needs at least a five-fold drop in peak: going from volume 90 to 20, a loud peak of
        // 5,000 passes only with a quiet peak under 1,000.
        assertTrue(quiet * 5 < loud, "volume lowered: " + loud + " -> " + quiet);

        // Removal uses the negative entry -(id + 1): here -3 drops channel 2.
        listen(user, -(2 + 1));
        assertTrue(waitFor(() -> settings.getLastMultilistenChannelIds().isEmpty()), "forgotten");
        assertFalse(operations.isListening(), "listening switched off");
    }

    @Test
    void gongIsSentIntoTheChannel() throws Exception {
        // A 44.1 kHz stereo gong: resampled to the engine's 48 kHz mono before it is sent.
        Path gong = Files.createTempFile("gong", ".wav");
        // One second at 880 Hz makes 44,100 stereo frames.
        writeTone(gong.toFile(), new AudioFormat(44100, 16, 2, true, false), 1.0, 880);
        AudioSettings saved = Globals.AUDIO_VIDEO_SETTING;
        AudioSettings withGong = new AudioSettings();
        withGong.setGongFilePath(gong.toString());
        withGong.setGongMonitorEnabled(false);
        // The global settings are swapped for this test and restored in finally, so later tests
        // keep the saved ones.
        Globals.setAudioVideoSettings(withGong);
        try {
            new GongStartOperation().run();
            assertTrue(waitFor(() -> me.getPttManager().getPtt().isGranted()), "the gong takes the floor");
            // 1.5 s of gong is sent before stop. More than ten frames must then reach the other
            // console, the first from dispatcher1.
            Thread.sleep(1500);
            new GongStopOperation().run();
            assertFalse(me.getPttManager().getPtt().isGranted());
            assertTrue(waitFor(() -> otherHeard.size() > 10), "gong frames heard: " + otherHeard.size());
            assertEquals("dispatcher1", otherHeard.get(0));
        } finally {
            Globals.setAudioVideoSettings(saved);
        }
    }

    @Test
    void notificationSoundPlaysOnceToTheSelectedOutput() throws Exception {
        Path sound = Files.createTempFile("notify", ".wav");
        writeTone(sound.toFile(), new AudioFormat(44100, 16, 2, true, false), 0.5, 660);
        File speakers = StubMixerProvider.file(StubMixerProvider.SPEAKERS).toFile();
        // played(…, 0) still samples for 300 ms, and zero growth means nothing is playing on the
        // speakers.
        assertTrue(waitFor(() -> played(speakers, 0) == 0), "speakers idle");
        long before = speakers.length();
        // false plays the 0.5 s, 660 Hz sound once instead of looping it.
        me.getAudioEngine().playSampleInLoop(sound.toString(), false, OutputSoundType.OtherNotificationsType);
        Thread.sleep(1200);
        // Waits until the file stops growing over a 500 ms window.
        assertTrue(waitFor(() -> played(speakers, 500) == 0), "the sound ends");
        long grown = speakers.length() - before;
        // Half a second at 48 kHz mono 16-bit, once.
        assertTrue(Math.abs(grown - 48_000) < 4_000, "played " + grown + " bytes");
    }

    @Test
    void switchToTheAlternateDeviceAndBack() throws Exception {
        AudioEngine engine = me.getAudioEngine();
        AudioSettings devices = new AudioSettings();
        devices.setDefaultOutput(StubMixerProvider.SPEAKERS);
        devices.setAlternativeOutput(StubMixerProvider.HEADSET);
        devices.setDefaultInput(StubMixerProvider.MICROPHONE);
        devices.setAlternativeInput(StubMixerProvider.HEADSET_MICROPHONE);
        // Notification sounds go to "Default sound output" at 90, so they follow whichever device
        // is the default output, which the switch changes.
        devices.getDevicesListOfType().put(OutputSoundType.OtherNotificationsType,
                List.of(new AudioSet("Default sound output", 90.0)));
        engine.setAudioDevices(devices);
        String savedAlternate = Globals.alternateAudioOutputFromSetting;
        // The alternate output is read from this global, saved above and restored in finally.
        Globals.alternateAudioOutputFromSetting = StubMixerProvider.HEADSET;
        Path sound = Files.createTempFile("notify", ".wav");
        writeTone(sound.toFile(), new AudioFormat(48000, 16, 1, true, false), 0.3, 440);
        File speakers = StubMixerProvider.file(StubMixerProvider.SPEAKERS).toFile();
        File headset = StubMixerProvider.file(StubMixerProvider.HEADSET).toFile();
        try {
            assertTrue(playsOn(engine, sound, speakers));
            new SwitchAudioDeviceOperation(true).run();
            // The switch to the alternate swaps both defaults: output to the headset and input to
            // the headset microphone.
            assertEquals(StubMixerProvider.HEADSET, devices.getDefaultOutput());
            assertEquals(StubMixerProvider.HEADSET_MICROPHONE, devices.getDefaultInput());
            assertTrue(playsOn(engine, sound, headset), "the alternate device plays");
            // false switches back to the default devices.
            new SwitchAudioDeviceOperation(false).run();
            assertTrue(playsOn(engine, sound, speakers), "back on the default device");
        } finally {
            Globals.alternateAudioOutputFromSetting = savedAlternate;
            // Fresh device settings, so later tests do not inherit these devices.
            engine.setAudioDevices(new AudioSettings());
        }
    }

    @Test
    void audioSettingsPageChoicesAreSavedAndUsedByTheNextPtt() throws Exception {
        // A silent headset microphone tells its capture apart from the default microphone's voice.
        File headsetMicrophone = StubMixerProvider.file(StubMixerProvider.HEADSET_MICROPHONE).toFile();
        headsetMicrophone.getParentFile().mkdirs();
        // A 0 Hz tone is all zero samples, since sin(0) is 0, so the headset microphone is silent.
        writeTone(headsetMicrophone, new AudioFormat(48000, 16, 1, true, false), 1.0, 0);
        AudioSettings saved = Globals.AUDIO_VIDEO_SETTING;
        AudioVideoSettings settings = NorvivexDC.SETTINGS.getSettings(AudioVideoSettings.class);
        // The stored JSON is written back in finally so the page's choice does not carry over.
        String savedJson = settings.getApplicationSetting(AudioVideoSettings.SettingsKeys.AUDIO_VIDEO_CAM_JSON_SETTING.getKey());
        try {
            // On the page: the headset microphone as input, voice on the headset at 50 %.
            onFx(() -> {
                AudioVideoSettingsPresenter page = new AudioVideoSettingsPresenter(settings);
                VBox box = (VBox) ((ScrollPane) page.getView()).getContent();
                GridPane devices = (GridPane) box.getChildren().get(0);
                GridPane sounds = (GridPane) box.getChildren().get(2);
                comboAt(devices, 1).getSelectionModel().select(StubMixerProvider.HEADSET_MICROPHONE);
                // Each output sound type takes four children of the sounds grid, starting at
                // ordinal × 4, with its combo at +1 and its slider at +2.
                int voiceRow = OutputSoundType.VoiceType.ordinal() * 4;
                comboAt(sounds, voiceRow + 1).getSelectionModel().select(StubMixerProvider.HEADSET);
                ((Slider) sounds.getChildren().get(voiceRow + 2)).setValue(50);
                assertTrue(page.onSave());
            });
            assertTrue(settings.getApplicationSetting(AudioVideoSettings.SettingsKeys.AUDIO_VIDEO_CAM_JSON_SETTING.getKey())
                    .contains(StubMixerProvider.HEADSET_MICROPHONE), "saved");

            // The next PTT captures the (silent) headset microphone.
            File speakers = StubMixerProvider.file(StubMixerProvider.SPEAKERS).toFile();
            long before = speakers.length();
            me.getPttManager().requestOrTogglePtt(true, false);
            assertTrue(waitFor(() -> me.getPttManager().getPtt().isGranted()));
            Thread.sleep(2000);
            me.getPttManager().requestOrTogglePtt(false, false);
            assertTrue(waitFor(() -> speakers.length() - before > 48_000), "the other console played it");
            // A peak under 300 shows that the silent headset microphone was captured, not the
            // voiced default microphone.
            assertTrue(peak(speakers, before) < 300, "the headset microphone was used: " + peak(speakers, before));

            // Voice received now plays on the headset, at the chosen volume.
            File headset = StubMixerProvider.file(StubMixerProvider.HEADSET).toFile();
            // A headset file that does not exist yet counts as 0 bytes.
            long headsetBefore = headset.exists() ? headset.length() : 0;
            other.getPttManager().requestOrTogglePtt(true, false);
            assertTrue(waitFor(() -> other.getPttManager().getPtt().isGranted()));
            Thread.sleep(2000);
            other.getPttManager().requestOrTogglePtt(false, false);
            assertTrue(waitFor(() -> headset.exists() && headset.length() - headsetBefore > 48_000), "heard on the headset");
            int quiet = peak(headset, headsetBefore);
            // A peak above 10 shows something was heard; below 1,000 shows the 50 % volume was
            // applied.
            assertTrue(quiet > 10 && quiet < 1000, "at the lower volume: " + quiet);
        } finally {
            settings.putApplicationSetting(AudioVideoSettings.SettingsKeys.AUDIO_VIDEO_CAM_JSON_SETTING.getKey(), savedJson);
            Globals.setAudioVideoSettings(saved);
            me.getAudioEngine().setAudioDevices(new AudioSettings());
        }
    }

    @SuppressWarnings("unchecked")
    private static ComboBox<String> comboAt(GridPane grid, int child) {
        return (ComboBox<String>) grid.getChildren().get(child);
    }

    private static boolean playsOn(AudioEngine engine, Path sound, File device) throws Exception {
        // A missing device file counts as 0 bytes. Success needs 28,000 bytes: a 0.3 s sound at 48
        // kHz mono 16-bit is 28,800, so one full play passes.
        long before = device.exists() ? device.length() : 0;
        engine.playSampleInLoop(sound.toString(), false, OutputSoundType.OtherNotificationsType);
        return waitFor(() -> device.exists() && device.length() - before >= 28_000);
    }

    /** Bytes the file grows by within the given time. */
    private static long played(File file, long millis) {
        long before = file.length();
        try {
            // Sleeps at least 300 ms even for 0, so a zero result means a real pause in growth.
            Thread.sleep(Math.max(millis, 300));
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag; the growth seen so far is still returned.
            Thread.currentThread().interrupt();
        }
        return file.length() - before;
    }

    private static void listen(User user, long entry) {
        me.getConnectionManager().sendMessage(MessageType.UserState, NorvivexProto.UserState.newBuilder()
                .setUserId(user.getId())
                .setSession(user.getSession())
                .addListeningChannels(entry));
    }

    private static NorvivexProto.KeyValue keyValue(String key, String value) {
        return NorvivexProto.KeyValue.newBuilder().setKey(key).setValue(value).build();
    }

    private static void joinOn(NorvivexService service, int channelId) throws Exception {
        User user = service.getUserManager().getCurrentUser();
        // Compares the internal channel id. When the user is already there, no message is sent and
        // nothing is awaited.
        if (user.getInternalChannelId() == channelId) {
            return;
        }
        service.getConnectionManager().sendMessage(MessageType.UserState, NorvivexProto.UserState.newBuilder()
                .setUserId(user.getId())
                .setSession(user.getSession())
                .setChannelId(channelId));
        // Waits for the move to show in the user manager, failing with the channel id in the
        // message.
        assertTrue(waitFor(() -> service.getUserManager().getCurrentChannelId() == channelId), "joined " + channelId);
    }

    private static void writeTone(File file, AudioFormat format, double seconds, double hertz) throws Exception {
        // Worked number: 44,100 Hz × 1.0 s = 44,100 frames. A 16-bit stereo frame is 4 bytes, so
        // the array holds 176,400 bytes.
        int frames = (int) (format.getSampleRate() * seconds);
        byte[] pcm = new byte[frames * format.getFrameSize()];
        for (int frame = 0; frame < frames; frame++) {
            // An amplitude of 8000 stays well inside the 16-bit range.
            short sample = (short) (8000 * Math.sin(2 * Math.PI * hertz * frame / format.getSampleRate()));
            for (int channel = 0; channel < format.getChannels(); channel++) {
                // Channels are interleaved per frame, two bytes per sample, with the low byte
                // first to match the little-endian format. The fixed factor 2 assumes 16-bit
                // samples.
                int at = (frame * format.getChannels() + channel) * 2;
                pcm[at] = (byte) sample;
                pcm[at + 1] = (byte) (sample >> 8);
            }
        }
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(pcm), format, frames),
                AudioFileFormat.Type.WAVE, file);
    }

    public static void connect(NorvivexService service, String name) throws InterruptedException {
        // The observer is registered before connecting so an early STATE_CONNECTED is not missed,
        // and it is removed once connected.
        CountDownLatch connected = new CountDownLatch(1);
        NorvivexService.ConnectionObserver observer = new NorvivexService.ConnectionObserver() {
            @Override
            public void onConnectionStateChanged(int state) {
                if (state == NorvivexService.STATE_CONNECTED) {
                    connected.countDown();
                }
            }

            @Override
            public void onError(int errorCode, String errorData) {
            }
        };
        service.registerObserver(observer);
        service.connectToServer("127.0.0.1", PttVoiceTest.port(), name,
                norvivex.dc.login.PasswordCodec.toWire(name, null));
        // Errors are ignored by the observer, so a refused login shows up as this 20 s timeout.
        assertTrue(connected.await(20, TimeUnit.SECONDS), name + " logged in");
        service.unregisterObserver(observer);
    }

    private static void onFx(Runnable runnable) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch is counted down in finally so a throwing task still ends the wait. The call
        // fails if the FX thread has not run the task within 10 s.
        Platform.runLater(() -> {
            try {
                runnable.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
