// Tests of the USB/HID input devices: the console's input-devices plugin scans the stand-in USB
// bus (stubs/), drives PTT, gong and terminate from a Footswitch 750, a TM3 and a TIPRO handset.
package norvivex.stub.audio;

import static norvivex.stub.audio.PttVoiceTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norvivex.Globals;
import norvivex.audio.AudioListener;
import norvivex.model.Channel;
import norvivex.model.Ptt;
import norvivex.model.User;
import norvivex.modules.multimedia.data.AudioSettings;
import norvivex.plugins.inputdevices.InputDevicesPlugin;
import norvivex.plugins.inputdevices.devices.tipro.TiproAudioRouter;
import norvivex.service.NorvivexService;
import norvivex.stub.devices.StandInDevices;

/**
 * Both consoles run the input-devices plugin on the same three devices plugged in at setup. `ptt`
 * is the console's Ptt object, captured when the class loads; every test reads the floor state
 * from it.
 */
class InputDevicesTest {
    private static NorvivexService other;
    private static final List<String> otherHeard = new CopyOnWriteArrayList<>();
    private static final Ptt ptt = Globals.SERVICE.getPttManager().getPtt();

    @BeforeAll
    static void logIn() throws Exception {
        // The devices are installed and plugged in before the settings are set and the consoles
        // connect, so they are already present when the plugin first scans.
        StandInDevices.install();
        StandInDevices.command("usb-plug footswitch");
        StandInDevices.command("usb-plug tm3");
        StandInDevices.command("usb-plug tipro");
        // The TIPRO handset goes to the HEADSET mixer and hook termination is on; the hook part of
        // the TIPRO test depends on both.
        AudioSettings settings = new AudioSettings();
        settings.setGongFilePath("sounds/ring_tone.wav");
        settings.setGongMonitorEnabled(false);
        settings.setTiproHandsetDevice(StubMixerProvider.HEADSET);
        settings.setTiproHookTerminationEnabled(true);
        Globals.setAudioVideoSettings(settings);
        PttVoiceTest.startStandIns();
        // The console logs in as dispatcher1, and a second console as dispatcher2 listens for its
        // voice.
        AudioJobsTest.connect(Globals.SERVICE, "dispatcher1");
        other = PttVoiceTest.login("dispatcher2");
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
        Globals.SERVICE.disconnect();
        other.disconnect();
        assertTrue(waitFor(() -> Globals.SERVICE.getServiceState() == NorvivexService.STATE_DISCONNECTED));
        PttVoiceTest.stopStandIns();
    }

    @AfterEach
    void release() throws Exception {
        // Releases any floor a test left behind, clears the recording and pauses 300 ms so the
        // next test starts idle.
        Globals.SERVICE.getPttManager().requestOrTogglePtt(false, true);
        otherHeard.clear();
        Thread.sleep(300);
    }

    @Test
    void footswitchAndTm3DrivePttGongAndTerminateUntilUnplugged() throws Exception {
        // The pedal talks: the other console hears it; releasing it ends the talk.
        StandInDevices.command("usb-press footswitch 0");
        assertTrue(waitFor(ptt::isGranted), "the pedal takes the floor");
        // Waits for more than 10 frames, so the pedal's talk is checked to keep reaching the other
        // console, not just to start.
        assertTrue(waitFor(() -> otherHeard.size() > 10), "the other console hears the pedal");
        StandInDevices.command("usb-release footswitch 0");
        assertTrue(waitFor(() -> !ptt.isGranted()), "releasing the pedal ends the talk");

        // TM3: the gong button sends the gong, the terminate button ends the talk.
        StandInDevices.command("usb-press tm3 1");
        assertTrue(waitFor(ptt::isGranted), "the gong takes the floor");
        StandInDevices.command("usb-release tm3 1");
        assertTrue(waitFor(() -> !ptt.isGranted()), "the gong ends");
        StandInDevices.command("usb-press tm3 0");
        assertTrue(waitFor(ptt::isGranted));
        StandInDevices.command("usb-press tm3 2");
        assertTrue(waitFor(() -> !ptt.isGranted()), "terminate ends the talk");
        StandInDevices.command("usb-release tm3 2");
        StandInDevices.command("usb-release tm3 0");

        // Unplugged while held: its talk ends; the scan drops it, its buttons do nothing.
        Thread.sleep(300);
        StandInDevices.command("usb-press footswitch 0");
        assertTrue(waitFor(ptt::isGranted));
        StandInDevices.command("usb-unplug footswitch");
        assertTrue(waitFor(() -> !ptt.isGranted()), "unplugging the held pedal ends the talk");
        // After 5.5 s, neither a grant nor a request may be pending from the unplugged pedal.
        Thread.sleep(5500);
        assertFalse(ptt.isGranted() || ptt.isRequested(), "an unplugged pedal does not talk");
    }

    @Test
    void tiproReportsDrivePttGongTerminateAndTheHook() throws Exception {
        // A "tipro 0" command sends a key report to the TIPRO handset. Per the assertions, 10 and
        // 40 take the floor, 05 sends the gong, 70 terminates, and 00 releases.
        StandInDevices.command("tipro 0 10");
        assertTrue(waitFor(ptt::isGranted), "a PTT code talks");
        StandInDevices.command("tipro 0 00");
        assertTrue(waitFor(() -> !ptt.isGranted()), "its release ends the talk");

        StandInDevices.command("tipro 0 05");
        assertTrue(waitFor(ptt::isGranted), "a gong code sends the gong");
        StandInDevices.command("tipro 0 00");
        assertTrue(waitFor(() -> !ptt.isGranted()));

        StandInDevices.command("tipro 0 40");
        assertTrue(waitFor(ptt::isGranted));
        StandInDevices.command("tipro 0 70");
        assertTrue(waitFor(() -> !ptt.isGranted()), "a terminate code ends the talk");
        StandInDevices.command("tipro 0 00");

        // Off hook: the current channel goes to the handset; on hook ends the talk (hook
        // termination on) and leaves the handset.
        Channel channel = Globals.SERVICE.getUserManager().getCurrentUser().getChannel();
        // "tipro 1 00" takes the handset off hook: the console's current channel must now be
        // routed to the HEADSET device.
        StandInDevices.command("tipro 1 00");
        assertTrue(waitFor(() -> StubMixerProvider.HEADSET.equals(TiproAudioRouter.getDeviceForChannel(channel))));
        // The headset output is measured before the other console talks. Growth of more than 48
        // 000 bytes shows its voice was written to the handset.
        File headset = StubMixerProvider.file(StubMixerProvider.HEADSET).toFile();
        long before = headset.exists() ? headset.length() : 0;
        other.getPttManager().requestOrTogglePtt(true, false);
        assertTrue(waitFor(() -> headset.length() - before > 48_000), "the other's voice plays on the handset");
        other.getPttManager().requestOrTogglePtt(false, false);
        Thread.sleep(500);
        Globals.SERVICE.getPttManager().requestOrTogglePtt(true, false);
        assertTrue(waitFor(ptt::isGranted));
        // Per the messages here, this report hangs up: it must end the talk and, with hook
        // termination on, clear the channel's handset routing to null.
        StandInDevices.command("tipro 0 00");
        assertTrue(waitFor(() -> !ptt.isGranted()), "hanging up ends the talk");
        assertTrue(waitFor(() -> TiproAudioRouter.getDeviceForChannel(channel) == null));
    }

    @Test
    void devicesLeftPluggedInWorkAgainAfterThePluginIsDisabledAndEnabled() throws Exception {
        // Both consoles of this test run the plugin on the same devices.
        List<InputDevicesPlugin> plugins = List.of(Globals.SERVICE.getPluginManager().getPlugin(InputDevicesPlugin.class),
                other.getPluginManager().getPlugin(InputDevicesPlugin.class));
        plugins.forEach(InputDevicesPlugin::disable);
        plugins.forEach(InputDevicesPlugin::enable);
        // The gong button is read by the device manager alone.
        StandInDevices.command("usb-press tm3 1");
        assertTrue(waitFor(ptt::isGranted), "the TM3 gong works again");
        StandInDevices.command("usb-release tm3 1");
        assertTrue(waitFor(() -> !ptt.isGranted()));
    }

    @Test
    void tiproGongCodeIsIgnoredWhileTheGongIsOff() throws Exception {
        // The gong is switched off only inside try, and finally turns it back on so later tests
        // are not affected. With the gong off, code 50 may neither grant nor request the floor
        // within 1 s.
        Globals.AUDIO_VIDEO_SETTING.setGongEnabled(false);
        try {
            StandInDevices.command("tipro 0 50");
            Thread.sleep(1000);
            assertFalse(ptt.isGranted() || ptt.isRequested());
            StandInDevices.command("tipro 0 00");
        } finally {
            Globals.AUDIO_VIDEO_SETTING.setGongEnabled(true);
        }
    }
}
