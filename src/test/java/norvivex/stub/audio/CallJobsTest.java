// Tests of the individual calls between consoles and of the video call control box against the
// stand-in server: the console is Globals.SERVICE, the other console a second service.
package norvivex.stub.audio;

import static norvivex.stub.audio.PttVoiceTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.vontis.vontis.NorvivexProto;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norvivex.Globals;
import norvivex.audio.AudioListener;
import norvivex.dc.login.PasswordCodec;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.idividualcall.IndividualCallManager;
import norvivex.plugins.idividualcall.IndividualCallPlugin;
import norvivex.plugins.idividualcall.IndividualCallState;
import norvivex.plugins.video_call.VideoCallPlugin;
import norvivex.plugins.video_call.model.VideoCallState;
import norvivex.server_notifications.ServerNotificationListener;
import norvivex.service.MessageType;
import norvivex.service.NorvivexService;

/**
 * Each test reuses two consoles logged in once for the whole class: `me` is Globals.SERVICE,
 * logged in as dispatcher1, and `other` is dispatcher2. In the expected strings below, `me`
 * appears as user id 1 and `other` as user id 2.
 */
class CallJobsTest {
    private static NorvivexService me;
    private static NorvivexService other;
    private static IndividualCallManager calls;
    /** What the other console received: "type step-or-action from-user-id". */
    private static final List<String> otherGot = new CopyOnWriteArrayList<>();
    /**
     * Holds the user name of every voice frame the other console receives, one entry per frame. It
     * is cleared after each test so a test can assert that nothing was heard.
     */
    private static final List<String> otherHeard = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void logIn() throws Exception {
        PttVoiceTest.startStandIns();
        me = Globals.SERVICE;
        // The observer is registered before connectToServer so the STATE_CONNECTED transition
        // cannot be missed; if it never comes within 20 s, the whole class fails in setup.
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
        // Every call in the tests is driven through this manager of the console's own
        // IndividualCallPlugin.
        calls = me.getPluginManager().getPlugin(IndividualCallPlugin.class).getManager();
        other = PttVoiceTest.login("dispatcher2");
        // The other console's plugins would act on Globals.SERVICE: it plays its side by hand.
        other.getPluginManager().getPlugin(IndividualCallPlugin.class).disable();
        other.getPluginManager().getPlugin(VideoCallPlugin.class).disable();
        // Records each notification as "type value actorId". The value is the config entry keyed
        // by the type, falling back to "action", so a call step gives "individual_call accept 1"
        // and a stream action gives "video_stream start 1".
        other.getServerNotificationManager().registerServerNotificationListener(new ServerNotificationListener() {
            @Override
            public void onServerNotificationReceived(String type, java.util.HashMap<String, String> config, int actorId) {
                otherGot.add(type + " " + config.getOrDefault(type, config.get("action")) + " " + actorId);
            }

            @Override
            public void onServerNotificationReceived(String type, byte[] data, int actorId) {
            }
        });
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
        // Both consoles disconnect, and the server is stopped only after both report
        // STATE_DISCONNECTED.
        me.disconnect();
        other.disconnect();
        assertTrue(waitFor(() -> me.getServiceState() == NorvivexService.STATE_DISCONNECTED
                && other.getServiceState() == NorvivexService.STATE_DISCONNECTED));
        PttVoiceTest.stopStandIns();
    }

    @AfterEach
    void endCalls() throws Exception {
        // If a test leaves a call open, callAction(2) is issued on the FX thread. The method then
        // waits until isInCall is false and clears both recordings, so the next test starts from
        // no call and empty lists.
        onFx(() -> {
            if (calls.isInCall()) {
                calls.callAction(2);
            }
        });
        assertTrue(waitFor(() -> !calls.isInCall()));
        otherGot.clear();
        otherHeard.clear();
    }

    @Test
    void callRingsIsAcceptedTalksAndHangsUp() throws Exception {
        // Puts the other console in channel 2, apart from this console, so any voice it hears
        // later has to arrive through the call.
        move(other, 2);
        // The view is fetched before the call so the Hang up button can be looked up inside it
        // later.
        Node pane = me.getPluginManager().getPlugin(IndividualCallPlugin.class).getView();
        onFx(() -> assertTrue(calls.makeOutgoingCall(me.getUserManager().getUser(2), false)));
        // The ring shows up on the other side as step "request" from actor 1.
        assertTrue(waitFor(() -> otherGot.contains("individual_call request 1")), "rings on the other side: " + otherGot);
        assertEquals(IndividualCallState.Calling, calls.getActiveCall().getState());

        // The other console's call plugin is disabled, so it answers by hand with an "accept" step
        // addressed to user 1.
        step(other, 1, "accept");
        assertTrue(waitFor(calls::isInActiveCall), "accepted");
        // Talk: the other hears the caller although it stays in another channel.
        me.getPttManager().requestOrTogglePtt(true, false);
        assertTrue(waitFor(() -> me.getPttManager().getPtt().isGranted()), "the call's floor is granted");
        assertTrue(waitFor(() -> otherHeard.contains("dispatcher1")), "the other hears the call");
        me.getPttManager().requestOrTogglePtt(false, false);
        // Waits until capture stops so the next PTT request starts from idle.
        assertTrue(waitFor(() -> !me.getAudioEngine().isCapturing()));

        // The lookup runs on the FX thread inside the poll, because the Hang up button only
        // appears once the view has caught up with the active state.
        assertTrue(waitFor(() -> fx(() -> button(pane, "Hang up")) != null));
        onFx(() -> button(pane, "Hang up").fire());
        assertTrue(waitFor(() -> otherGot.contains("individual_call hangup 1")), "hung up: " + otherGot);
        assertFalse(calls.isInCall());
        // The list is emptied, then the console talks again for 500 ms; with the call over,
        // nothing may reach the other console.
        otherHeard.clear();
        me.getPttManager().requestOrTogglePtt(true, false);
        assertTrue(waitFor(() -> me.getPttManager().getPtt().isGranted()));
        Thread.sleep(500);
        me.getPttManager().requestOrTogglePtt(false, false);
        assertTrue(waitFor(() -> !me.getAudioEngine().isCapturing()));
        assertTrue(otherHeard.isEmpty(), "after the call the channels are apart again");
    }

    @Test
    void incomingCallsRingBusyOnesAreDeclinedDirectOnesConnectAtOnce() throws Exception {
        // The other console calls this one, which leaves this console ringing in an incoming call.
        step(other, 1, "request");
        assertTrue(waitFor(() -> calls.isInCall() && calls.getActiveCall().getState() == IndividualCallState.Ringing));
        // A third console with its call plugin disabled; its listener keeps only the step values
        // it receives.
        NorvivexService operator = PttVoiceTest.login("operator");
        List<String> operatorGot = new CopyOnWriteArrayList<>();
        operator.getPluginManager().getPlugin(IndividualCallPlugin.class).disable();
        operator.getServerNotificationManager().registerServerNotificationListener(new ServerNotificationListener() {
            @Override
            public void onServerNotificationReceived(String type, java.util.HashMap<String, String> config, int actorId) {
                operatorGot.add(config.get(type));
            }

            @Override
            public void onServerNotificationReceived(String type, byte[] data, int actorId) {
            }
        });
        // A second caller arrives while this console is already ringing: it gets "decline", and
        // the active call still has participant 2.
        step(operator, 1, "request");
        assertTrue(waitFor(() -> operatorGot.contains("decline")), "busy");
        assertEquals(2, calls.getActiveCall().getParticipant().getId());

        // The caller hangs up before an answer, which ends the ringing call.
        step(other, 1, "hangup");
        assertTrue(waitFor(() -> !calls.isInCall()), "the caller gave up");
        // A "request_direct" is connected without any answer by hand, and this console sends
        // "accept" back to the caller by itself.
        step(other, 1, "request_direct");
        assertTrue(waitFor(calls::isInActiveCall), "a direct call is connected without an answer");
        assertTrue(otherGot.contains("individual_call accept 1"));
    }

    @Test
    void videoCallBoxRingsIsAcceptedAndClosesWhenLeft() throws Exception {
        VideoCallPlugin video = me.getPluginManager().getPlugin(VideoCallPlugin.class);
        Pane pane = video.getButtonPane();
        acceptVideoCall("ptv #1", video);

        // Hang up in the video box leaves the call channel, so the user is back in channel 0, the
        // box empties and the console's own video stop is sent.
        onFx(() -> button(pane, "Hang up").fire());
        assertTrue(waitFor(() -> me.getUserManager().getCurrentChannelId() == 0), "left the call");
        assertTrue(waitFor(() -> fx(() -> pane.getChildren().isEmpty())), "the box closes");
        assertTrue(otherGot.contains("video_stream stop 1"));
    }

    @Test
    void anAcceptedVideoCallLeftBySwitchingChannelsStopsTheOwnVideo() throws Exception {
        VideoCallPlugin video = me.getPluginManager().getPlugin(VideoCallPlugin.class);
        acceptVideoCall("ptv #2", video);

        // Leaving by switching to channel 0, instead of Hang up, must also send "video_stream
        // stop".
        move(me, 0);
        assertTrue(waitFor(() -> otherGot.contains("video_stream stop 1")), "the own video stops");
        // The list is cleared so the next "start" has to come from the new call. Each call uses
        // its own channel name so the lookup by name finds the new channel and not an earlier one.
        otherGot.clear();
        acceptVideoCall("ptv #3", video);
        move(me, 0);
    }

    /** The other console starts a push-to-video call with this one, as its PTT user list does; it is accepted. */
    private static void acceptVideoCall(String name, VideoCallPlugin video) throws Exception {
        // Every video call in these tests is set up by this helper; it returns only once the call
        // is Active and the console's own video has started.
        Pane pane = video.getButtonPane();
        // The other console creates a temporary channel under channel 0. Its dynamic_call_config
        // names creator 2 and adds user 1, and the "ptv" entry is set to 1.
        other.getConnectionManager().sendMessage(MessageType.ChannelState, NorvivexProto.ChannelState.newBuilder()
                .setTemporary(true).setParent(0).setName(name)
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("dynamic_call_config")
                        .setValue("{\"callId\":\"c1\",\"creatorId\":2,\"userIdsToAdd\":[1]}"))
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("ptv").setValue("1")));
        ChannelPlugin channels = me.getPluginManager().getPlugin(ChannelPlugin.class);
        assertTrue(waitFor(() -> channels.getChannels().stream().anyMatch(c -> c.getName().equals(name))));
        // The channel id is only known once this console sees the channel, so it is looked up by
        // the name polled for above.
        int callChannel = channels.getChannels().stream().filter(c -> c.getName().equals(name)).findFirst().get().getId();
        move(other, callChannel);
        // After moving itself in, the other console moves user 1 into the call channel; that move
        // is what makes the box open here.
        other.getConnectionManager().sendMessage(MessageType.UserState, NorvivexProto.UserState.newBuilder()
                .setUserId(1).setChannelId(callChannel));

        assertTrue(waitFor(() -> fx(() -> button(pane, "Accept")) != null), "the box opens");
        assertEquals(VideoCallState.Ringing, video.getController().getCall().getState());
        // No wait is needed before the Active check, because onFx returns only after the Accept
        // handler has run on the FX thread.
        onFx(() -> button(pane, "Accept").fire());
        assertEquals(VideoCallState.Active, video.getController().getCall().getState());
        assertTrue(waitFor(() -> otherGot.contains("video_stream start 1")), "own video goes to the call");
    }

    /**
     * Sends a Notification of type "individual_call" to user `to`, with the step under the same
     * key; the listeners read it back with config.get(type).
     */
    private static void step(NorvivexService from, int to, String step) {
        from.getConnectionManager().sendMessage(MessageType.Notification, NorvivexProto.Notification.newBuilder()
                .addUserId(to).setType("individual_call")
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("individual_call").setValue(step)));
    }

    /**
     * Moves the service's own current user, then blocks until that same service reports the new
     * channel, so callers go on only after the move has taken effect there.
     */
    private static void move(NorvivexService service, int channelId) throws InterruptedException {
        User user = service.getUserManager().getCurrentUser();
        service.getConnectionManager().sendMessage(MessageType.UserState, NorvivexProto.UserState.newBuilder()
                .setUserId(user.getId()).setChannelId(channelId));
        assertTrue(waitFor(() -> service.getUserManager().getCurrentChannelId() == channelId));
    }

    /** The shown button with that text under the node, or null (FX thread). */
    private static Button button(Node root, String text) {
        return (Button) root.lookupAll(".button").stream()
                .filter(node -> node.isVisible() && text.equals(((Button) node).getText())).findFirst().orElse(null);
    }

    /**
     * Runs through fx, so it blocks until the runnable finishes and rethrows anything it throws.
     */
    private static void onFx(Runnable runnable) {
        fx(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Queues the action on the FX thread and blocks the caller for up to 10 s. Any failure,
     * including a failed assertion inside the action or the timeout, is rethrown as
     * IllegalStateException so the test fails. Calling it from the FX thread itself can only end
     * in the timeout, because the queued task would wait behind the caller.
     */
    private static <T> T fx(java.util.concurrent.Callable<T> action) {
        java.util.concurrent.CompletableFuture<T> result = new java.util.concurrent.CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }
}
