package norvivex.plugins.sip_bridge.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.sip_bridge.SipCallBridgeController;
import norvivex.plugins.sip_bridge.view.LXRAnalogDialView;

/**
 * One SIP, TETRA or LXR call of the dispatcher: its type, direction, remote number, call channel
 * and participants, plus the establish timer and, for LXR calls, the Sel Call session.
 * <p>
 * Calls are compared by identity, because the controller and the button pane key on the object.
 */
public class SipCall {

    public enum SipCallState {Idle, ChannelWaiting, AnswerWaiting, Income, Active, EmptyWaiting}

    public enum Direction {Incoming, Outgoing}

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sip-call-timer");
        t.setDaemon(true);
        return t;
    });

    private final SipCallBridgeController.SIP_CALL_TYPE callType;
    private final Direction direction;
    private final String sipNumber;
    private final LXRAnalogDialView.LxrCallData lxrCallData;
    private volatile SipCallState state;
    private List<SipUserFacade> participants;
    private Channel channel;
    private String mySipNumber = "";
    private long startTime;
    private boolean sipEndSent = false;
    private Runnable onCallEstablished;
    private ScheduledFuture<?> establishTimer;

    private String lxrCallId;
    private String pendingSelCallNumber;
    private String pendingSelCallStatus;
    private long selCallSessionId;

    public SipCall(SipCallBridgeController.SIP_CALL_TYPE callType, SipCallState state, List<SipUserFacade> participants,
                   Direction direction, Channel channel, String sipNumber) {
        this(callType, state, participants, direction, channel, sipNumber, null);
    }

    /**
     * An LXR call: the remote number of the call is the gate, the call data keeps the LXR type
     * and the subscriber number for the Sel Call.
     */
    public SipCall(SipCallBridgeController.SIP_CALL_TYPE callType, SipCallState state, List<SipUserFacade> participants,
                   Direction direction, Channel channel, LXRAnalogDialView.LxrCallData lxrCallData) {
        this(callType, state, participants, direction, channel,
                lxrCallData != null && lxrCallData.lxrGate != null ? lxrCallData.lxrGate : "", lxrCallData);
    }

    private SipCall(SipCallBridgeController.SIP_CALL_TYPE callType, SipCallState state, List<SipUserFacade> participants,
                    Direction direction, Channel channel, String sipNumber, LXRAnalogDialView.LxrCallData lxrCallData) {
        this.callType = callType;
        this.state = state;
        this.participants = participants != null ? new ArrayList<>(participants) : new ArrayList<>();
        this.direction = direction;
        this.channel = channel;
        this.sipNumber = sipNumber != null ? sipNumber : "";
        this.lxrCallData = lxrCallData;
        this.startTime = System.currentTimeMillis();
    }

    public SipCallState getState() {
        return state;
    }

    /**
     * The establish timer only runs while the call waits for its channel, an answer or the
     * dispatcher's accept; any other state stops it.
     */
    public void setState(SipCallState state) {
        this.state = state;
        if (state != SipCallState.ChannelWaiting && state != SipCallState.AnswerWaiting && state != SipCallState.Income) {
            stopEstablishTimer();
        }
    }

    public SipCallBridgeController.SIP_CALL_TYPE getCallType() {
        return callType;
    }

    public Direction getDirection() {
        return direction;
    }

    public String getSipNumber() {
        return sipNumber;
    }

    public String getMySipNumber() {
        return mySipNumber;
    }

    public void setMySipNumber(String mySipNumber) {
        this.mySipNumber = mySipNumber != null ? mySipNumber : "";
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public List<SipUserFacade> getParticipants() {
        return participants;
    }

    public void setParticipants(List<SipUserFacade> participants) {
        this.participants = new ArrayList<>(participants);
    }

    /**
     * Adds the user as a new participant unless it already takes part.
     */
    public void putParticipant(User user) {
        if (user == null || participants.stream().anyMatch(p -> p.getId() == user.getId())) {
            return;
        }
        participants.add(new SipUserFacade(user));
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Runs onExpire on the FX thread after the given time unless the timer is stopped or replaced
     * first.
     */
    public synchronized void startEstablishTimer(long delayMs, Runnable onExpire) {
        stopEstablishTimer();
        establishTimer = TIMER.schedule(() -> Platform.runLater(onExpire), delayMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopEstablishTimer() {
        if (establishTimer != null) {
            establishTimer.cancel(false);
            establishTimer = null;
        }
    }

    public boolean isSipEndSent() {
        return sipEndSent;
    }

    public void setSipEndSent(boolean sipEndSent) {
        this.sipEndSent = sipEndSent;
    }

    public Runnable getOnCallEstablished() {
        return onCallEstablished;
    }

    public void setOnCallEstablished(Runnable onCallEstablished) {
        this.onCallEstablished = onCallEstablished;
    }

    public String getLxrCallId() {
        return lxrCallId;
    }

    public void setLxrCallId(String lxrCallId) {
        this.lxrCallId = lxrCallId;
    }

    public LXRAnalogDialView.LxrCallData getLxeCallData() {
        return lxrCallData;
    }

    /**
     * Starts waiting for the gate's verdict on a Sel Call to the given number. The session id is
     * taken from the first session of the call and kept, so every Sel Call of one call shares it.
     */
    public void openSelCallSession(String number, long time) {
        pendingSelCallNumber = number;
        pendingSelCallStatus = null;
        if (selCallSessionId == 0) {
            selCallSessionId = time;
        }
    }

    public void closeSelCallSession() {
        pendingSelCallNumber = null;
        pendingSelCallStatus = null;
    }

    public String getPendingSelCallNumber() {
        return pendingSelCallNumber;
    }

    public String getPendingSelCallStatus() {
        return pendingSelCallStatus;
    }

    public void setPendingSelCallStatus(String pendingSelCallStatus) {
        this.pendingSelCallStatus = pendingSelCallStatus;
    }

    public long getSelCallSessionId() {
        return selCallSessionId;
    }
}
