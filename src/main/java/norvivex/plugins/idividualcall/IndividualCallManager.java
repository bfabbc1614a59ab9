/*
 * Takes a call from its request to its end: an outgoing call starts in Calling and an incoming one
 * in Ringing, an accept moves either to Active, and any ending step moves it to Idle. activeCall
 * holds the one call; it is set when a call starts and is cleared by changeState when that same
 * call reaches Idle, which frees the manager for the next request. Every state change goes through
 * changeState, which also stops the ringing sound and tells the observers, so views see each step
 * in order. Outgoing signals carry the current user's id as actor and go to the other user's id.
 */
package norvivex.plugins.idividualcall;

import de.vontis.vontis.NorvivexProto;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.model.User;
import norvivex.modules.multimedia.data.OutputSoundType;
import norvivex.server_notifications.ServerNotificationListener;
import norvivex.service.MessageType;

/**
 * The individual call of this dispatcher (at most one at a time) and its signalling with the
 * other side. Both sides exchange Notifications of type "individual_call" whose config
 * "individual_call" carries the step: request / request_direct (a direct call), accept, decline,
 * reject, hangup. The server relays them and connects the two users while the call is active.
 * <p>
 * Steps from the other side are handled on the FX thread; the methods below change the state on
 * the caller's thread.
 */
public class IndividualCallManager implements ServerNotificationListener {

    private static final Logger logger = LoggerFactory.getLogger(IndividualCallManager.class.getName());

    static final String NOTIFICATION_TYPE = "individual_call";
    static final String KEY_STEP = "individual_call";

    private static final int RESPONSE_ACCEPT = 0;
    private static final int ACTION_REJECT = 1;
    private static final int ACTION_HANGUP = 2;

    /**
     * Copy-on-write so observers can be added or removed while a notification loop runs over them
     * on another thread.
     */
    private final List<IndividualCallObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Null whenever no call exists; it is the only guard against a second call, so every path that
     * ends a call must go through changeState.
     */
    private volatile IndividualCall activeCall;
    /**
     * The other side of the last call; the hang-up and reject signals are sent to it even after
     * the call has been ended locally.
     */
    private volatile User lastPeer;

    public void addObserver(IndividualCallObserver observer) {
        // An observer is stored once, so repeated registration does not cause duplicate callbacks.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(IndividualCallObserver observer) {
        observers.remove(observer);
    }

    /**
     * Calls the user. Refused (false) without a current user, for the dispatcher itself, or while
     * another call exists.
     */
    public boolean makeOutgoingCall(User user, boolean direct) {
        User me = Globals.SERVICE.getUserManager().getCurrentUser();
        // Ids are compared rather than User objects, so calling oneself is refused even with a
        // different User instance.
        if (user == null || me == null || user.getId() == me.getId() || activeCall != null) {
            return false;
        }
        IndividualCall call = new IndividualCall(user, IndividualCallDirection.Outgoing, IndividualCallState.Calling);
        // The call is published before the request is sent, so an accept arriving quickly from the
        // other side already finds it in Calling.
        activeCall = call;
        lastPeer = user;
        send(user, direct ? "request_direct" : "request");
        // The tone loops until changeState plays empty.wav on Active or Idle.
        playSound("ring_tone.wav", true);
        observers.forEach(o -> o.newIndividualCall(call));
        return true;
    }

    /**
     * Answers the ringing call: 0 accepts it, any other value declines it.
     */
    public void responseCall(int response) {
        IndividualCall call = activeCall;
        // Any other state means there is nothing to answer, e.g. a call that is already Active or
        // an outgoing call in Calling.
        if (call == null || call.getState() != IndividualCallState.Ringing) {
            return;
        }
        if (response == RESPONSE_ACCEPT) {
            send(call.getParticipant(), "accept");
            changeState(call, IndividualCallState.Active);
        } else {
            send(call.getParticipant(), "decline");
            changeState(call, IndividualCallState.Idle);
        }
    }

    /**
     * Signals 1 (reject) or 2 (hang-up) to the other side of the current or last call, and ends a
     * call that is still going.
     */
    public void callAction(int action) {
        IndividualCall call = activeCall;
        // Once a call has gone Idle, activeCall is null and the stored lastPeer still gives the
        // user to signal, e.g. after endCall.
        User peer = call != null ? call.getParticipant() : lastPeer;
        // Only 1 and 2 are valid actions; any other value sends nothing and leaves the call as it
        // is.
        if (peer == null || (action != ACTION_REJECT && action != ACTION_HANGUP)) {
            return;
        }
        send(peer, action == ACTION_REJECT ? "reject" : "hangup");
        // With no call left, only the signal is sent and no observer is told anything.
        if (call != null) {
            changeState(call, IndividualCallState.Idle);
        }
    }

    /**
     * Ends the call on this side only; the other side is not told.
     */
    public void endCall() {
        IndividualCall call = activeCall;
        if (call != null) {
            changeState(call, IndividualCallState.Idle);
        }
    }

    public boolean isInCall() {
        return activeCall != null;
    }

    public boolean isInActiveCall() {
        IndividualCall call = activeCall;
        return call != null && call.getState() == IndividualCallState.Active;
    }

    public IndividualCall getActiveCall() {
        return activeCall;
    }

    @Override
    public void onServerNotificationReceived(String type, HashMap<String, String> config, int userId) {
        // Notifications of other types, and ones without config, are for other listeners and are
        // ignored here.
        if (!NOTIFICATION_TYPE.equals(type) || config == null) {
            return;
        }
        String step = config.get(KEY_STEP);
        // The step is read here, but all state changes happen on the FX thread, one step after
        // another.
        Platform.runLater(() -> onStep(step, userId));
    }

    @Override
    public void onServerNotificationReceived(String type, byte[] data, int userId) {
    }

    private void onStep(String step, int peerId) {
        // A user id the user manager does not know, or a missing step, cannot be matched to a call
        // and is only logged.
        User peer = Globals.SERVICE.getUserManager().getUser(peerId);
        if (peer == null || step == null) {
            logger.warn("individual call step '{}' from unknown user {} ignored", step, peerId);
            return;
        }
        IndividualCall call = activeCall;
        // Only the user of the current call may accept or end it; the same steps from anyone else
        // are dropped silently.
        boolean fromPeer = call != null && call.getParticipant().getId() == peerId;
        switch (step) {
            case "request", "request_direct" -> {
                // With a call already present, the new caller is sent a decline and the current
                // call is not touched.
                if (call != null) {
                    // busy with another call
                    send(peer, "decline");
                    return;
                }
                IndividualCall incoming = new IndividualCall(peer, IndividualCallDirection.Incomming, IndividualCallState.Ringing);
                activeCall = incoming;
                lastPeer = peer;
                playSound("ring_sound.wav", true);
                observers.forEach(o -> o.newIndividualCall(incoming));
                // responseCall runs right away, while the new call is still Ringing, so it sends
                // accept and moves the call to Active in the same step.
                if ("request_direct".equals(step)) {
                    // a direct call is answered without waiting for this dispatcher
                    responseCall(RESPONSE_ACCEPT);
                }
            }
            case "accept" -> {
                // An accept counts only for an outgoing call still in Calling; a late or repeated
                // accept changes nothing.
                if (fromPeer && call.getState() == IndividualCallState.Calling) {
                    changeState(call, IndividualCallState.Active);
                }
            }
            case "decline", "reject", "hangup" -> {
                if (fromPeer) {
                    changeState(call, IndividualCallState.Idle);
                }
            }
            default -> logger.warn("unknown individual call step '{}' from user {}", step, peerId);
        }
    }

    private void changeState(IndividualCall call, IndividualCallState state) {
        call.setState(state);
        // The call is cleared only if it is still the current one, so ending an old call cannot
        // remove a newer one.
        if (state == IndividualCallState.Idle && activeCall == call) {
            activeCall = null;
        }
        // empty.wav replaces the looping ring or ringing tone once the call is answered or over.
        if (state == IndividualCallState.Idle || state == IndividualCallState.Active) {
            playSound("empty.wav", false);
        }
        observers.forEach(o -> o.individualCallUpdated(call));
    }

    private void send(User peer, String step) {
        // Without a current user no actor id exists, and the step is dropped without any error.
        User me = Globals.SERVICE.getUserManager().getCurrentUser();
        if (me == null) {
            return;
        }
        NorvivexProto.Notification.Builder notification = NorvivexProto.Notification.newBuilder()
                .setActor(me.getId())
                .addUserId(peer.getId())
                .setType(NOTIFICATION_TYPE)
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey(KEY_STEP).setValue(step));
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.Notification, notification);
    }

    /**
     * Plays a sound of the working directory's sounds folder; "empty.wav" ends a looping one.
     */
    private static void playSound(String file, boolean loop) {
        // The path is resolved against the process working directory, e.g. a working directory of
        // /opt/app gives /opt/app/sounds/ring_tone.wav.
        String path = String.format("%s/sounds/%s", System.getProperty("user.dir"), file);
        Globals.SERVICE.getAudioEngine().playSampleInLoop(path, loop, OutputSoundType.RingtonesType);
    }
}
