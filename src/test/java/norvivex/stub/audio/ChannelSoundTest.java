// Tests of a channel's own sound settings (device, volume, volume keys) against the stand-in server
// and the stand-in sound card.
package norvivex.stub.audio;

import static norvivex.stub.audio.PttVoiceTest.peak;
import static norvivex.stub.audio.PttVoiceTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.vontis.vontis.NorvivexProto;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norvivex.Globals;
import norvivex.dc.ptt.AudioShortcuts;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.channel.ChannelSoundSettingDialog;
import norvivex.plugins.channel.ChannelSoundSettingRepository;
import norvivex.service.MessageType;
import norvivex.service.NorvivexService;

class ChannelSoundTest {
    /**
     * Own console, Globals.SERVICE logged in as "dispatcher1"; its sound plays on the headset and
     * speakers outputs of StubMixerProvider, checked through those outputs' files.
     */
    private static NorvivexService me;
    /**
     * Second console, "dispatcher2"; it does the talking in channel 2 that this console should
     * hear.
     */
    private static NorvivexService other;
    private static ChannelPlugin channels;
    /**
     * The pane that stands for the main window: the volume keys are installed on it, and press
     * fires key events at it.
     */
    private static final Pane window = new Pane();

    @BeforeAll
    static void logIn() throws Exception {
        PttVoiceTest.startStandIns();
        // The dialogs opened and closed here are the only windows.
        Platform.setImplicitExit(false);
        me = Globals.SERVICE;
        me.connectToServer("127.0.0.1", PttVoiceTest.port(), "dispatcher1",
                norvivex.dc.login.PasswordCodec.toWire("dispatcher1", null));
        assertTrue(waitFor(() -> me.getServiceState() == NorvivexService.STATE_CONNECTED), "logged in");
        other = PttVoiceTest.login("dispatcher2");
        channels = me.getPluginManager().getPlugin(ChannelPlugin.class);
        // The main window's audio keys.
        onFx(() -> {
            // The pane gets a scene before AudioShortcuts.install hooks its keys on it; the scene
            // is never shown.
            new Scene(window);
            AudioShortcuts.install(window);
        });
        // Both consoles end up in channel 2, so the other's talk there is heard here through the
        // channel's own settings.
        channels.joinChannel(2, -1);
        User otherUser = other.getUserManager().getCurrentUser();
        // The other console moves itself, giving its session with the user id.
        other.getConnectionManager().sendMessage(MessageType.UserState, NorvivexProto.UserState.newBuilder()
                .setUserId(otherUser.getId()).setSession(otherUser.getSession()).setChannelId(2));
        assertTrue(waitFor(() -> me.getUserManager().getCurrentChannelId() == 2), "joined");
        assertTrue(waitFor(() -> other.getUserManager().getCurrentChannelId() == 2), "the other joined");
    }

    @AfterAll
    static void logOut() throws InterruptedException {
        me.disconnect();
        other.disconnect();
        assertTrue(waitFor(() -> me.getServiceState() == NorvivexService.STATE_DISCONNECTED
                && other.getServiceState() == NorvivexService.STATE_DISCONNECTED));
        PttVoiceTest.stopStandIns();
    }

    @Test
    void channelPlaysOnItsDeviceAtItsVolumeAndItsKeysTurnIt() throws Exception {
        Channel operations = channels.getChannel(2);
        // Headset, volume 40, F5 up and F6 down; null means the dialog closed, so the save was
        // accepted.
        assertNull(save(operations, StubMixerProvider.HEADSET, 40, KeyCode.F5, KeyCode.F6));
        // A fresh repository reads the stored settings anew, so these checks show that the values
        // were persisted and not only held in the plugin.
        ChannelSoundSettingRepository stored = new ChannelSoundSettingRepository();
        stored.initListSoundChannelSettings();
        ChannelSoundSettingRepository.ChannelDeviceEntry entry = stored.getDeviceEntry(2);
        assertEquals(StubMixerProvider.HEADSET, entry.getDeviceName());
        assertEquals(40, entry.getVolumeLevel());
        assertEquals("F6", entry.getVolumeDown());

        // The other console talks in the channel: heard on the headset only, quietly.
        File headset = StubMixerProvider.file(StubMixerProvider.HEADSET).toFile();
        File speakers = StubMixerProvider.file(StubMixerProvider.SPEAKERS).toFile();
        // A missing file counts as 0 bytes played, so the check below also holds when the speakers
        // never played at all.
        long speakersBefore = speakers.exists() ? speakers.length() : 0;
        // The peak is taken only over what was written after the offset talk returns, so earlier
        // tests' audio does not count.
        long quietFrom = talk(headset);
        int quiet = peak(headset, quietFrom);
        assertEquals(speakersBefore, speakers.exists() ? speakers.length() : 0, "nothing on the speakers");

        // Seven presses of the volume up key: 100 at most, stored; the voice is loud now.
        for (int i = 0; i < 7; i++) {
            press(KeyCode.F5);
        }
        assertEquals(100, operations.getVolumeLevel());
        assertEquals(100, channels.getChannelSoundEntry(2).getVolumeLevel());
        // Talks again at volume 100 and measures the new part of the headset file.
        int loud = peak(headset, talk(headset));
        // The engine's gain: volume 40 is 40 dB below 100, a hundredth of the amplitude.
        assertTrue(Math.abs(quiet * 100 - loud) < loud / 4, "volume 40 then 100: " + quiet + " -> " + loud);
    }

    @Test
    void aKeyOfAnotherChannelIsRefusedAndTheDefaultDeviceDropsTheSettings() throws Exception {
        // F7 becomes channel 1's volume-up key; the next saves show that it is now taken.
        assertNull(save(channels.getChannel(1), StubMixerProvider.SPEAKERS, 70, KeyCode.F7, null));
        // Channel 3 may not reuse F7; the dialog stays open and its error text names the key.
        String refused = save(channels.getChannel(3), StubMixerProvider.HEADSET, 50, KeyCode.F7, null);
        assertTrue(refused.contains("F7"), refused);
        // A refused save stores nothing for the channel.
        assertNull(channels.getChannelSoundEntry(3), "nothing stored");
        // The same key for up and down is refused as well.
        assertTrue(save(channels.getChannel(3), StubMixerProvider.HEADSET, 50, KeyCode.F8, KeyCode.F8).contains("F8"));

        // The default device: the channel's settings and its key are gone, also from the last row.
        String defaultDevice = Globals.getLocalisedString("audio_device_default");
        // Channel 2 is set back first; channel 1, the last row with settings, follows, so the
        // checks cover the removal of the last entry too.
        assertNull(save(channels.getChannel(2), defaultDevice, 70, null, null));
        assertNull(save(channels.getChannel(1), defaultDevice, 70, null, null));
        assertNull(channels.getChannelSoundEntry(1));
        // Channel 1's F7 key was released with its settings.
        assertFalse(channels.shortcutVolumeAlreadyExists("F7"));
        assertNull(channels.getChannel(1).getAudioDeviceName());
    }

    @Test
    void aParkedChannelIsNotHeardUntilItIsUnparked() throws Exception {
        // The calls panel's park mutes the channel: the other console's talk is not played.
        channels.getChannel(2).setMuted(true, false);
        // Bytes played on both outputs before the talk; the total must stay the same while muted.
        long parked = played();
        speak();
        // Leaves time for any frames of the talk to be played out before the comparison.
        Thread.sleep(1500);
        assertEquals(parked, played(), "nothing played while parked");
        channels.getChannel(2).setMuted(false, false);
        speak();
        // More than 48_000 new bytes on either output counts as heard.
        assertTrue(waitFor(() -> played() - parked > 48_000), "heard once unparked");
        // Lets playback end so the next test starts with idle outputs.
        Thread.sleep(1500);
    }

    /** What both stand-in outputs played so far. */
    private static long played() {
        // File.length is 0 for a missing file, so no exists check is needed here.
        return StubMixerProvider.file(StubMixerProvider.HEADSET).toFile().length()
                + StubMixerProvider.file(StubMixerProvider.SPEAKERS).toFile().length();
    }

    /** Fills the channel's sound dialog and presses Save; null when it closed, else its error. */
    @SuppressWarnings("unchecked")
    private static String save(Channel channel, String device, int volume, KeyCode up, KeyCode down) throws Exception {
        String[] error = new String[1];
        onFx(() -> {
            // Dialog, fields and Save all run in one FX task, so the error label is read right
            // after the press, before anything else runs.
            ChannelSoundSettingDialog dialog = new ChannelSoundSettingDialog(channel);
            dialog.show();
            Node pane = dialog.getDialogPane();
            ((ComboBox<String>) pane.lookup("#channelSoundDevice")).getSelectionModel().select(device);
            ((Slider) pane.lookup("#channelSoundVolume")).setValue(volume);
            type(pane.lookup("#channelSoundVolumeUp"), up);
            type(pane.lookup("#channelSoundVolumeDown"), down);
            ((Button) dialog.getDialogPane().lookupButton(dialog.getDialogPane().getButtonTypes().get(0))).fire();
            // A dialog still showing means Save was refused, and its error label is returned; on
            // success null.
            error[0] = dialog.isShowing() ? ((Label) pane.lookup("#channelSoundError")).getText() : null;
            // Closed either way, so no dialog is left over for the next call.
            dialog.close();
        });
        return error[0];
    }

    private static void type(Node field, KeyCode key) {
        // A null key is sent as DELETE, so "no key" goes through the same key path as typing one.
        field.fireEvent(keyPressed(key == null ? KeyCode.DELETE : key));
    }

    private static void press(KeyCode key) throws Exception {
        // The key goes to the main window's pane, where AudioShortcuts.install hooked the volume
        // keys.
        onFx(() -> window.fireEvent(keyPressed(key)));
    }

    private static KeyEvent keyPressed(KeyCode key) {
        // A bare press: no character, no text and no modifier keys.
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false);
    }

    /** The other console talks for 2 s; returns the device file's length before. */
    private static long talk(File device) throws Exception {
        // 0 when nothing has played yet, matching the offset that peak starts from.
        long before = device.exists() ? device.length() : 0;
        speak();
        // More than 48_000 new bytes in the device's file counts as heard.
        assertTrue(waitFor(() -> device.exists() && device.length() - before > 48_000), "heard on " + device);
        // The player ends once the voice has played out.
        Thread.sleep(1500);
        return before;
    }

    /** The other console talks for 2 s. */
    private static void speak() throws Exception {
        other.getPttManager().requestOrTogglePtt(true, false);
        // The hold time starts only once the floor is granted, so the full 2 s are voice.
        assertTrue(waitFor(() -> other.getPttManager().getPtt().isGranted()));
        Thread.sleep(2000);
        // Releases without waiting for the floor to end; talk's sleep covers the tail.
        other.getPttManager().requestOrTogglePtt(false, false);
    }

    private static void onFx(Runnable runnable) throws InterruptedException {
        // The finally counts down even if the runnable throws, so the await never hangs; the task
        // must end within 10 s.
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
}
