// Test of push-to-talk end to end: two consoles' own service and audio engine against the
// stand-in server (floor, voice relay) on the stand-in sound card (stubs/).
package norvivex.stub.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norvivex.audio.AudioListener;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.login.PasswordCodec;
import norvivex.model.Channel;
import norvivex.model.Ptt;
import norvivex.model.User;
import norvivex.security.tls.NorvivexTls;
import norvivex.security.tls.TlsTrustException;
import norvivex.service.ConnectionSettings;
import norvivex.service.NorvivexService;
import norvivex.stub.StubServer;

public class PttVoiceTest {
    private static int port;

    @BeforeAll
    public static void startStandIns() throws Exception {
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
        // The endpoint the login screen stores; the REST session and its event stream read it.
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

    @AfterAll
    public static void stopStandIns() {
        StubServer.stop();
    }

    @Test
    void floorIsGrantedToOneTalkerAndTheOtherHearsTheVoice() throws Exception {
        NorvivexService talker = login("dispatcher1");
        NorvivexService listener = login("dispatcher2");
        List<String> heard = new CopyOnWriteArrayList<>();
        listener.addAudioListener(new AudioListener() {
            @Override
            public void onVoiceSent(byte[] frame, User currentUser, Channel currentChannel) {
            }

            @Override
            public void onVoiceReceived(byte[] frame, User userFrom, Channel userChannel) {
                heard.add(userFrom.getName());
            }
        });
        File speakers = StubMixerProvider.file(StubMixerProvider.SPEAKERS).toFile();
        long before = speakers.exists() ? speakers.length() : 0;

        Ptt talkerPtt = talker.getPttManager().getPtt();
        talker.getPttManager().requestOrTogglePtt(true, false);
        assertTrue(waitFor(talkerPtt::isGranted), "the floor is granted");
        assertTrue(waitFor(() -> talker.getAudioEngine().isCapturing()), "the microphone is captured");

        // The other console asks while the floor is held: refused.
        Ptt listenerPtt = listener.getPttManager().getPtt();
        listener.getPttManager().requestOrTogglePtt(true, false);
        assertTrue(waitFor(() -> !listenerPtt.isRequested()), "the request is answered");
        assertFalse(listenerPtt.isGranted(), "the floor is refused while held");

        Thread.sleep(2500);
        talker.getPttManager().requestOrTogglePtt(false, false);
        assertFalse(talkerPtt.isGranted());
        assertTrue(waitFor(() -> !talker.getAudioEngine().isCapturing()), "the capture stops");

        assertTrue(heard.size() > 10, "voice frames arrived: " + heard.size());
        assertEquals("dispatcher1", heard.get(0));
        // The listener's player plays what arrived: its speaker WAV grows by over a second.
        assertTrue(waitFor(() -> speakers.length() - before > 96_000), "speaker WAV grew: " + (speakers.length() - before));
        assertTrue(peak(speakers, before) > 1000, "the voice is not silence");

        // Freed: now the other console gets the floor.
        listener.getPttManager().requestOrTogglePtt(true, false);
        assertTrue(waitFor(listenerPtt::isGranted), "the freed floor is granted to the other");
        listener.getPttManager().requestOrTogglePtt(false, false);
        talker.disconnect();
        listener.disconnect();
        assertTrue(waitFor(() -> talker.getServiceState() == NorvivexService.STATE_DISCONNECTED
                && listener.getServiceState() == NorvivexService.STATE_DISCONNECTED));
    }

    static int port() {
        return port;
    }

    /** The loudest sample of the WAV after the given file length. */
    static int peak(File wav, long fromLength) throws Exception {
        return peak(wav, fromLength, Long.MAX_VALUE);
    }

    /** The loudest sample of the WAV between the given file lengths. */
    static int peak(File wav, long fromLength, long toLength) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            byte[] pcm = in.readAllBytes();
            int end = (int) Math.min(pcm.length, toLength - 44);
            int peak = 0;
            for (int i = (int) Math.max(0, fromLength - 44) & ~1; i + 1 < end; i += 2) {
                peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
            }
            return peak;
        }
    }

    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    public static NorvivexService login(String name) throws InterruptedException {
        NorvivexService service = new NorvivexService();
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
        return service;
    }
}
