// Tests of the console's own recording (record plugin) against the stand-in server and sound card:
// the console is Globals.SERVICE, the other console a second service that talks.
package norvivex.stub.audio;

import static norvivex.stub.audio.PttVoiceTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.database.PersistenceHolder;
import norvivex.dc.login.PasswordCodec;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.audio.info.AudioSampleInfoService;
import norvivex.plugins.record.settings.RecordSettings;
import norvivex.service.NorvivexService;

class RecordJobsTest {
    private static NorvivexService me;
    private static NorvivexService other;
    private static RecordPlugin record;
    private static final List<AudioSampleInfo> created = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void logIn() throws Exception {
        PttVoiceTest.startStandIns();
        PersistenceHolder.openEntityManagerFactory();
        me = Globals.SERVICE;
        CountDownLatch connected = new CountDownLatch(1);
        me.registerObserver(new NorvivexService.ConnectionObserver() {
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
        me.connectToServer("127.0.0.1", PttVoiceTest.port(), "dispatcher1", PasswordCodec.toWire("dispatcher1", null));
        assertTrue(connected.await(20, TimeUnit.SECONDS));
        other = PttVoiceTest.login("dispatcher2");
        record = me.getPluginManager().getPlugin(RecordPlugin.class);
        assertTrue(waitFor(record::isEnabled));
        record.getAudioSampleInfoService().addListener(created::add);
    }

    @AfterAll
    static void logOut() throws InterruptedException {
        other.disconnect();
        me.disconnect();
        PttVoiceTest.stopStandIns();
    }

    @Test
    void voiceHeardIsRecordedOnlyWhileTheScheduleRecordsAudio() throws Exception {
        // One enabled row with Audio (the new row's default services): recorded all the time.
        schedule("[{\"days\":[\"Monday\"],\"time\":0,\"services\":[\"Audio\"],\"enabled\":true}]");
        talk();
        assertTrue(waitFor(() -> created.size() == 1), "a sample was stored");
        AudioSampleInfo sample = created.get(0);
        assertEquals(me.getUserManager().getCurrentChannelId(), sample.getToChannelId());
        assertTrue(AudioSampleInfoService.getPackets(sample).size() > 10, "the frames are in the sample");
        assertEquals(me.getUserManager().getUserByName("dispatcher2").getId(),
                record.getAudioSampleInfoService().getUserSessions(sample).get(0).getUserId());
        assertEquals(sample.getId(), record.getAudioSampleInfoService().getAllHistory().get(0).getId());

        // Audio left out of the only row, then the row disabled: nothing more is stored.
        schedule("[{\"days\":[\"Monday\"],\"time\":0,\"services\":[\"Messages\"],\"enabled\":true}]");
        talk();
        schedule("[{\"days\":[\"Monday\"],\"time\":0,\"services\":[\"Audio\"],\"enabled\":false}]");
        talk();
        Thread.sleep(1500);
        assertEquals(1, created.size());
    }

    private static void schedule(String json) {
        NorvivexDC.SETTINGS.getSettings(RecordSettings.class).setRecordSheduleJson(json);
    }

    private static void talk() throws Exception {
        other.getPttManager().requestOrTogglePtt(true, false);
        assertTrue(waitFor(() -> other.getPttManager().getPtt().isGranted()));
        Thread.sleep(1500);
        other.getPttManager().requestOrTogglePtt(false, false);
        assertTrue(waitFor(() -> !other.getAudioEngine().isCapturing()));
    }
}
