package norvivex.dc.control;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.core.ThreadDumps;
import norvivex.model.Ptt;
import norvivex.model.User;
import norvivex.plugins.idividualcall.IndividualCall;
import norvivex.plugins.idividualcall.IndividualCallDirection;
import norvivex.plugins.idividualcall.IndividualCallManager;
import norvivex.plugins.idividualcall.IndividualCallObserver;
import norvivex.plugins.idividualcall.IndividualCallPlugin;
import norvivex.plugins.idividualcall.IndividualCallState;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.SipCallBridgeController;
import norvivex.plugins.sip_bridge.model.AddressingMode;
import norvivex.plugins.sip_bridge.model.LxrAddressFormatter;
import norvivex.plugins.sip_bridge.model.SipBridgeSettings;
import norvivex.plugins.sip_bridge.model.SipCall;
import norvivex.plugins.sip_bridge.model.TetraAddressFormatter;
import norvivex.plugins.sip_bridge.model.TetraTileMode;
import norvivex.plugins.sip_bridge.view.LXRAnalogDialView;
import norvivex.service.NorvivexService;

/**
 * Control HTTP endpoint for driving the dispatcher from outside the GUI.
 * Individual calls are asynchronous, so callers poll /status between
 * commands.
 * <ul>
 *   <li>/call starts an individual call via
 *       {@link IndividualCallManager#makeOutgoingCall}.</li>
 *   <li>/sip, /tetra and /lxr start bridge calls via {@link SipBridgePlugin};
 *       /tetra and /lxr check the dispatcher's TETRA/SSB/LXR settings
 *       first.</li>
 *   <li>/answer, /hangup, /reject, /cancel route to the
 *       IndividualCallManager or to the SIP bridge controller, depending on
 *       which call is active.</li>
 * </ul>
 * <p>
 * Call lifecycle transitions are tracked through an
 * {@link IndividualCallObserver} and the SIP call state listener, so every
 * response carries a snapshot with the current state and the cause of the
 * last call end.
 */
public class ControlServer extends NanoHTTPD implements IndividualCallObserver {

    private static final Logger logger = LoggerFactory.getLogger(ControlServer.class);

    private static final String MIME_JSON = "application/json";
    private static final int FX_TIMEOUT_SECS = 5;

    /**
     * Call state as seen by the endpoint: an OUTGOING call can be cancelled,
     * an INCOMING one answered or rejected, an ACTIVE one hung up.
     */
    private enum Phase { IDLE, OUTGOING, INCOMING, ACTIVE }

    private final Object stateLock = new Object();
    private Phase phase = Phase.IDLE;
    private String lastCause = null;
    private User peer = null;
    private boolean observerRegistered = false;

    /** The SIP call controller the state listener is set on; the plugin builds a new one at each login. */
    private SipCallBridgeController sipCallObserverController = null;

    private SipCall activeSipCall = null;

    private String sipPeer = null;

    private final int port;

    /**
     * Binds to 127.0.0.1 only - the control interface must never be
     * reachable from the network (it can start real calls!).
     */
    public ControlServer(int port) throws IOException {
        super("127.0.0.1", port);
        this.port = port;
        start();
    }

    public void shutdown() {
        stop();
        try {
            IndividualCallPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
            if (plugin != null && plugin.getManager() != null) plugin.getManager().removeObserver(this);
        } catch (Exception ignored) {}
        try {
            SipCallBridgeController ctrl = getSipController();
            if (ctrl != null) ctrl.setSipCallStateListener(null);
        } catch (Exception ignored) {}
    }

    // ---- IndividualCallObserver ----

    @Override
    public void newIndividualCall(IndividualCall call) {
        synchronized (stateLock) {
            if (phase != Phase.IDLE) return;
            peer = call.getParticipant();
            lastCause = null;
            if (call.getState() == IndividualCallState.Active) phase = Phase.ACTIVE;
            else if (call.getDirection() == IndividualCallDirection.Incomming) phase = Phase.INCOMING;
            else phase = Phase.OUTGOING;
        }
    }

    @Override
    public void individualCallUpdated(IndividualCall call) {
        synchronized (stateLock) {
            if (call.getState() == IndividualCallState.Active) {
                // Call established.
                if (activeSipCall == null && (phase == Phase.OUTGOING || phase == Phase.INCOMING)) {
                    phase = Phase.ACTIVE;
                    lastCause = null;
                }
            } else if (call.getState() == IndividualCallState.Idle && activeSipCall == null) {
                // endCall() lands here too - /hangup already reset the slot,
                // so this is a no-op in that case.
                switch (phase) {
                    case OUTGOING: lastCause = "rejected"; phase = Phase.IDLE; peer = null; break; // decline / dial-timeout
                    case INCOMING: lastCause = "cancelled"; phase = Phase.IDLE; peer = null; break; // caller hung up before Accept
                    case ACTIVE:   lastCause = "normal"; phase = Phase.IDLE; peer = null; break;   // far end hung up
                    default: break;
                }
            }
        }
    }

    /**
     * Mirrors the SIP bridge controller's call state onto {@link #phase}, so
     * PSTN/TETRA/LXR calls are visible in /status exactly like Individual
     * calls. Wired to {@link SipCallBridgeController#setSipCallStateListener}
     * via {@link #ensureObserverRegistered()}.
     * <p>
     * The {@link SipCall} passed here is used for the peer info in
     * {@link #buildSnapshot} and as the target for /answer and /hangup.
     * Idle only resets the phase when it belongs to the call that was last
     * tracked, so teardown of an unrelated/older call cannot disturb
     * whatever is in progress now.
     */
    void handleSipStateChange(SipCall.SipCallState state, SipCall call) {
        synchronized (stateLock) {
            switch (state) {
                case ChannelWaiting:
                case AnswerWaiting:
                    if (phase != Phase.IDLE) break;
                    phase = Phase.OUTGOING;
                    activeSipCall = call;
                    sipPeer = call.getSipNumber();
                    peer = null;
                    lastCause = null;
                    break;
                case Income:
                    if (phase != Phase.IDLE) break;
                    phase = Phase.INCOMING;
                    activeSipCall = call;
                    sipPeer = call.getSipNumber();
                    peer = null;
                    lastCause = null;
                    break;
                case Active:
                    if (activeSipCall == call && (phase == Phase.OUTGOING || phase == Phase.INCOMING)) {
                        phase = Phase.ACTIVE;
                        lastCause = null;
                    }
                    break;
                case Idle:
                case EmptyWaiting: // treated as a teardown too, not an active call
                    if (activeSipCall == call) {
                        if (phase != Phase.IDLE) lastCause = "normal";
                        phase = Phase.IDLE;
                        activeSipCall = null;
                        sipPeer = null;
                        peer = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // ---- HTTP dispatch ----

    @Override
    public Response serve(IHTTPSession session) {
        ensureObserverRegistered();

        Map<String, String> params = session.getParms();
        try {
            switch (session.getUri()) {
                case "/status":  return cmdStatus();
                case "/call":    return cmdCall(params.get("target"));
                case "/answer":  return cmdAnswer();
                case "/hangup":  return cmdHangup();
                case "/reject":  return cmdReject();
                case "/cancel":  return cmdCancel();
                case "/reset":   return cmdReset();
                case "/ptt":     return cmdPtt(params.get("start"));
                case "/sip":     return cmdSipCall(params.get("number"));
                case "/tetra":   return cmdTetraCall(params.get("number"), params.get("type"));
                case "/lxr":     return cmdLxrCall(params.get("gate"), params.get("number"), params.get("type"));
                case "/threads": return cmdThreadDump();
                default:         return errResp("unknown endpoint: " + session.getUri(), Response.Status.NOT_FOUND);
            }
        } catch (Exception e) {
            logger.error("ControlServer error in " + session.getUri(), e);
            return errResp("internal error: " + e.getMessage(), Response.Status.INTERNAL_ERROR);
        }
    }

    private Response cmdStatus() {
        return okResp(null);
    }

    /**
     * Captures a full thread dump and returns it as plain text, also writing
     * it to the app's log directory (see {@link ThreadDumps#logDirectory()}).
     */
    private Response cmdThreadDump() {
        String dump = ThreadDumps.capture("control-interface");
        File written = ThreadDumps.writeToLogDirectory("control-interface");
        String header = written != null
                ? "# written to " + written.getAbsolutePath()
                : "# could not be written to " + ThreadDumps.logDirectory() + " - returned below only";
        return newFixedLengthResponse(Response.Status.OK, "text/plain", header + System.lineSeparator() + dump);
    }

    private Response cmdCall(String target) {
        if (target == null || target.isEmpty()) return errResp("missing 'target' query param (user name or numeric id)");
        IndividualCallManager mgr = getManager();
        if (mgr == null) return errResp("individual call plugin unavailable");
        User user = resolveUser(target);
        if (user == null) return errResp("user not found: " + target);

        synchronized (stateLock) {
            if (phase != Phase.IDLE) return errResp("cannot initiate call in state: " + phaseLabel(phase));
            phase = Phase.OUTGOING;
            peer = user;
            lastCause = null;
        }
        // A false return means no call was started at all - reset the
        // state right away.
        try {
            CompletableFuture<Boolean> f = new CompletableFuture<>();
            Platform.runLater(() -> f.complete(mgr.makeOutgoingCall(user, false)));
            boolean started = f.get(FX_TIMEOUT_SECS, TimeUnit.SECONDS);
            if (!started) {
                synchronized (stateLock) {
                    if (phase == Phase.OUTGOING) { phase = Phase.IDLE; peer = null; lastCause = "error"; }
                }
                return errResp("call rejected by manager (VideoCall active or already in call)");
            }
        } catch (Exception e) {
            synchronized (stateLock) {
                if (phase == Phase.OUTGOING) { phase = Phase.IDLE; peer = null; lastCause = "error"; }
            }
            return errResp("call failed: " + e.getMessage());
        }
        return okResp("outgoing call initiated to " + user.getName());
    }

    private Response cmdAnswer() {
        SipCall sipCall;
        synchronized (stateLock) {
            if (phase != Phase.INCOMING) return errResp("no incoming call to answer (state: " + phaseLabel(phase) + ")");
            sipCall = activeSipCall;
        }
        if (sipCall != null) {
            SipCallBridgeController ctrl = getSipController();
            if (ctrl == null) return errResp("SIP plugin unavailable");
            runOnFxAndWait(() -> ctrl.acceptCall(sipCall));
            return okResp("answered");
        }
        IndividualCallManager mgr = getManager();
        if (mgr == null) return errResp("individual call plugin unavailable");
        runOnFxAndWait(() -> mgr.responseCall(0));
        synchronized (stateLock) {
            if (phase == Phase.INCOMING) { phase = Phase.ACTIVE; lastCause = null; }
        }
        return okResp("answered");
    }

    private Response cmdHangup() {
        SipCall sipCall;
        synchronized (stateLock) {
            if (phase != Phase.ACTIVE) return errResp("no active call to hang up (state: " + phaseLabel(phase) + ")");
            sipCall = activeSipCall;
            if (sipCall != null) { phase = Phase.IDLE; lastCause = "normal"; activeSipCall = null; sipPeer = null; }
        }
        if (sipCall != null) {
            SipCallBridgeController ctrl = getSipController();
            if (ctrl != null) runOnFxAndWait(() -> ctrl.stopCall(sipCall));
            return okResp("hung up");
        }
        IndividualCallManager mgr = getManager();
        if (mgr == null) return errResp("individual call plugin unavailable");
        synchronized (stateLock) { phase = Phase.IDLE; lastCause = "normal"; peer = null; }
        // End the call locally, then signal the hang-up.
        runOnFxAndWait(() -> { mgr.endCall(); mgr.callAction(2); });
        return okResp("hung up");
    }

    private Response cmdReject() {
        SipCall sipCall;
        synchronized (stateLock) {
            if (phase != Phase.INCOMING) return errResp("no incoming call to reject (state: " + phaseLabel(phase) + ")");
            sipCall = activeSipCall;
            if (sipCall != null) { phase = Phase.IDLE; lastCause = "rejected"; activeSipCall = null; sipPeer = null; }
        }
        if (sipCall != null) {
            SipCallBridgeController ctrl = getSipController();
            if (ctrl != null) runOnFxAndWait(() -> ctrl.rejectCall(sipCall));
            return okResp("rejected");
        }
        IndividualCallManager mgr = getManager();
        if (mgr == null) return errResp("individual call plugin unavailable");
        synchronized (stateLock) { phase = Phase.IDLE; lastCause = "rejected"; peer = null; }
        // Decline the request, then signal the rejection.
        runOnFxAndWait(() -> {
            mgr.responseCall(1);
            mgr.callAction(1);
        });
        return okResp("rejected");
    }

    private Response cmdCancel() {
        SipCall sipCall;
        synchronized (stateLock) {
            if (phase != Phase.OUTGOING) return errResp("no outgoing call to cancel (state: " + phaseLabel(phase) + ")");
            sipCall = activeSipCall;
            if (sipCall != null) { phase = Phase.IDLE; lastCause = "cancelled"; activeSipCall = null; sipPeer = null; }
        }
        if (sipCall != null) {
            SipCallBridgeController ctrl = getSipController();
            if (ctrl != null) runOnFxAndWait(() -> ctrl.stopCall(sipCall));
            return okResp("cancelled");
        }
        IndividualCallManager mgr = getManager();
        if (mgr == null) return errResp("individual call plugin unavailable");
        synchronized (stateLock) { phase = Phase.IDLE; lastCause = "cancelled"; peer = null; }
        runOnFxAndWait(() -> { mgr.endCall(); mgr.callAction(2); });
        return okResp("cancelled");
    }

    /** Forces the state back to idle and ends any call still in progress. */
    private Response cmdReset() {
        Phase prev;
        SipCall sipCall;
        synchronized (stateLock) {
            prev = phase;
            sipCall = activeSipCall;
            phase = Phase.IDLE;
            lastCause = "reset";
            peer = null;
            activeSipCall = null;
            sipPeer = null;
        }
        if (sipCall != null) {
            SipCallBridgeController ctrl = getSipController();
            if (ctrl != null) runOnFxAndWait(() -> ctrl.stopCall(sipCall));
            return okResp("state reset to idle");
        }
        IndividualCallManager mgr = getManager();
        if (mgr != null && prev != Phase.IDLE) {
            runOnFxAndWait(() -> {
                if (mgr.isInCall()) {
                    mgr.endCall();
                    mgr.callAction(2);
                }
            });
        }
        return okResp("state reset to idle");
    }

    private Response cmdPtt(String startStr) {
        if (startStr == null) return errResp("missing 'start' query param (true/false)");
        boolean start = "true".equalsIgnoreCase(startStr) || "1".equals(startStr);
        NorvivexService.PttManager pttMgr = Globals.SERVICE.getPttManager();
        if (pttMgr == null) return errResp("PTT manager unavailable");
        runOnFxAndWait(() -> pttMgr.requestOrTogglePtt(start, false));
        return okResp("ptt " + (start ? "started" : "stopped"));
    }

    /**
     * Starts a call to a SIP/PSTN number via
     * {@link SipBridgePlugin#makeSipCall}.
     */
    private Response cmdSipCall(String number) {
        if (number == null || number.isBlank()) return errResp("missing 'number' query param (SIP phone number)");
        SipBridgePlugin sip = getSipPlugin();
        if (sip == null) return errResp("SIP plugin unavailable");

        SipCall acted = runOnFxAndGet(() -> sip.makeSipCall(number, null));
        if (acted == null) return errResp("SIP call to " + number
                + " could not be placed (no SIP bridge root channel, or the dispatcher is not ready)");
        return okResp(bridgeActionLabel("SIP", number, acted));
    }

    /**
     * Starts a TETRA call via {@link SipBridgePlugin#makeTetraCall}. The
     * address is validated and formatted with the address-mode model
     * ({@link TetraTileMode}/{@link TetraAddressFormatter}); a disabled TETRA
     * or SSB subsystem or a missing bridge is reported instead of dialling.
     */
    private Response cmdTetraCall(String number, String type) {
        if (number == null || number.isBlank()) return errResp("missing 'number' query param (TETRA address)");
        TetraTileMode mode = parseTileMode(type == null ? "individual" : type);
        if (mode == null) return errResp("unknown tetra type: " + type
                + " (use individual|static_group|dynamic_group|fzg|route_run)");
        if (!TetraAddressFormatter.isValid(mode.getAddressingMode(), number)) {
            return errResp("invalid TETRA number '" + number + "' for type " + type);
        }

        if (!isTetraEnabled()) return errResp("TETRA telephony is disabled for this dispatcher (sip_resource_tetra)");
        if (mode.getAddressingMode() != AddressingMode.TETRA && !isTetraSsbEnabled()) {
            return errResp("tetra type " + type + " requires the SSB subsystem (sip_resource_ssb)");
        }
        if (!isTetraBridgeAvailable()) return errResp("TETRA bridge unavailable: no 'TETRA Hytera' root channel on this server");

        String encoded = mode.getCallTypePrefix() + TetraAddressFormatter.format(mode.getAddressingMode(), number);
        SipBridgePlugin sip = getSipPlugin();
        if (sip == null) return errResp("SIP plugin unavailable");

        SipCall acted = runOnFxAndGet(() -> sip.makeTetraCall(encoded, null));
        if (acted == null) return errResp("TETRA call to " + encoded + " could not be placed (see client log)");
        return okResp(bridgeActionLabel("TETRA", encoded, acted));
    }

    protected boolean isTetraEnabled() {
        return NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class).isTetraEnabled();
    }

    protected boolean isTetraSsbEnabled() {
        return NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class).isSsbEnabled();
    }

    protected boolean isTetraBridgeAvailable() {
        SipCallBridgeController ctrl = getSipController();
        return ctrl != null && ctrl.getTetraMainChannel() != null;
    }

    /**
     * Returns the outcome to report for a bridge call action, based on the
     * state the call is in afterwards. The call action toggles: a call that
     * ends up Idle or EmptyWaiting was already up and has been hung up, one
     * that is Active has been answered; any other state means a new call is
     * underway.
     */
    static String bridgeActionLabel(String kind, String target, SipCall acted) {
        switch (acted.getState()) {
            case Active:
                return kind + " call to " + target + " answered";
            case Idle:
            case EmptyWaiting:
                return kind + " call to " + target
                        + " ended - it was already up, and this endpoint toggles like the Dialpad's call button";
            default:
                return kind + " call initiated to " + target;
        }
    }

    /**
     * Starts an LXR call to a gate, with call data built from the LXR type,
     * the gate's sip_contact and the encoded number, which is sent as a
     * Sel Call:
     * <ul>
     *   <li>Gate free: a gate call is started, and the Sel Call follows
     *       on answer.</li>
     *   <li>Active call from this dispatcher to the gate: the Sel Call is
     *       sent on it immediately.</li>
     *   <li>Call to the gate from this dispatcher still being set up:
     *       refused.</li>
     *   <li>Gate in a call this dispatcher does not own
     *       (sip_state=established): refused.</li>
     * </ul>
     */
    private Response cmdLxrCall(String gate, String number, String type) {
        if (gate == null || gate.isBlank()) return errResp("missing 'gate' query param (LXR gate: user name, id, sip_contact or sip_phone_alias)");
        if (number == null || number.isBlank()) return errResp("missing 'number' query param (LXR subscriber number, e.g. '112345')");
        LXRAnalogDialView.LXRType lxrType = parseLxrType(type == null ? "call" : type);
        if (lxrType == null) return errResp("unknown LXR type: " + type + " (use call|announcement|fz_call)");
        String encoded = LxrAddressFormatter.encode(lxrType, number);
        if (encoded == null) return errResp("invalid LXR number: " + LxrAddressFormatter.rejectionReason(lxrType, number));

        if (!isLxrEnabled()) return errResp("Analog (LXR) telephony is disabled for this dispatcher (sip_resource_lxr)");
        User gateUser = resolveLxrGate(gate);
        if (gateUser == null) return errResp("LXR gate not found: " + gate);
        String lxrGate = SipCallBridgeController.deSpace(gateUser.getConfigOrDefault("sip_contact", ""));
        if (lxrGate.isBlank()) return errResp("LXR gate '" + gate + "' has no sip_contact configured");

        SipCall own = findLxrCall(lxrGate);
        boolean gateEstablished = "established".equals(gateUser.getConfigOrDefault("sip_state", ""));
        if (own != null && own.getState() != SipCall.SipCallState.Active) {
            return errResp("an LXR call to gate " + gate + " is already in progress (state: " + own.getState()
                    + ") - wait for the gate to answer, or /hangup first");
        }
        if (own == null && gateEstablished) {
            return errResp("gate " + gate + " is in a call this dispatcher does not own (sip_state=established): "
                    + "there is nothing here to send a Sel Call on");
        }
        boolean sendOnly = (own != null);

        LXRAnalogDialView.LxrCallData data = new LXRAnalogDialView.LxrCallData(lxrType, lxrGate, encoded, false);
        SipCall placed = performLxrCall(data, sendOnly);
        if (placed == null) return errResp(sendOnly
                ? "Sel Call " + encoded + " was not sent on the LXR call via gate " + gate
                : "LXR call to gate " + gate
                + " could not be placed (no SIP bridge root channel, or the dispatcher is not ready)");
        return okResp(sendOnly
                ? "Sel Call " + encoded + " sent on the LXR call via gate " + gate
                : "LXR call to gate " + gate + " initiated, Sel Call " + encoded + " follows on answer");
    }

    /** Overridable hooks below; the default implementations go through the
     *  SIP bridge plugin and the dispatcher settings. */
    protected SipCall findLxrCall(String lxrGate) {
        SipCallBridgeController ctrl = getSipController();
        return ctrl != null ? ctrl.findLxrCall(lxrGate) : null;
    }

    protected SipCall performLxrCall(LXRAnalogDialView.LxrCallData data, boolean sendOnly) {
        SipBridgePlugin sip = getSipPlugin();
        if (sip == null) return null;
        return sendOnly ? runOnFxAndGet(() -> sip.makeLxrCall(data, null))
                        : runOnFxAndGet(() -> sip.startLxrGateCall(data));
    }

    protected boolean isLxrEnabled() {
        return NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class).isLxrEnabled();
    }

    protected User resolveLxrGate(String gate) {
        User byNameOrId = resolveUser(gate);
        if (byNameOrId != null && SipCallBridgeController.UserCheckAsLxrGate(byNameOrId)) return byNameOrId;
        String wanted = SipCallBridgeController.deSpace(gate);
        return Globals.SERVICE.getUserManager().getUsers().stream()
                .filter(SipCallBridgeController::UserCheckAsLxrGate)
                .filter(u -> wanted.equals(SipCallBridgeController.deSpace(u.getConfigOrDefault("sip_contact", "")))
                        || wanted.equals(SipCallBridgeController.deSpace(u.getConfigOrDefault("sip_phone_alias", ""))))
                .findFirst()
                .orElse(null);
    }

    // ---- resolution helpers ----

    private SipBridgePlugin getSipPlugin() {
        return Globals.SERVICE.getPluginManager().getPlugin(SipBridgePlugin.class);
    }

    private SipCallBridgeController getSipController() {
        SipBridgePlugin sip = getSipPlugin();
        return sip != null ? sip.getController() : null;
    }

    /** Maps the 'type' query parameter to a TETRA tile mode. */
    private static TetraTileMode parseTileMode(String type) {
        switch (type.toLowerCase()) {
            case "individual":    return TetraTileMode.TETRA_NONE;
            case "static_group":  return TetraTileMode.TETRA_STATIC;
            case "dynamic_group": return TetraTileMode.TETRA_DYNAMIC;
            case "fzg":           return TetraTileMode.FZG;
            case "route_run":     return TetraTileMode.ROUTE_RUN;
            default:              return null;
        }
    }

    private static LXRAnalogDialView.LXRType parseLxrType(String type) {
        switch (type.toLowerCase()) {
            case "call":          return LXRAnalogDialView.LXRType.LXR_CALL;
            case "announcement":  return LXRAnalogDialView.LXRType.LXR_ANNOUNCEMENT;
            case "fz_call":       return LXRAnalogDialView.LXRType.LXR_FZ_CALL;
            default:              return null;
        }
    }

    /**
     * Registers the call observer and the SIP state listener once their
     * plugins are available. Called on every request, so a registration
     * that is not possible yet is retried later; the call observer is
     * registered again after the manager has been missing, the SIP state
     * listener on each new SIP call controller.
     */
    protected void ensureObserverRegistered() {
        boolean needRegister = false;
        IndividualCallManager mgr = null;
        boolean needSipRegister = false;
        SipCallBridgeController sipCtrl = null;
        synchronized (stateLock) {
            IndividualCallPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
            mgr = plugin != null ? plugin.getManager() : null;
            if (mgr == null) {
                observerRegistered = false;
            } else if (!observerRegistered) {
                observerRegistered = true;
                needRegister = true;
            }
            sipCtrl = getSipController();
            if (sipCtrl != null && sipCtrl != sipCallObserverController) { sipCallObserverController = sipCtrl; needSipRegister = true; }
        }
        if (needRegister && mgr != null) {
            try {
                mgr.addObserver(this);
            } catch (Exception e) {
                logger.warn("Could not register call observer: {}", e.getMessage());
                synchronized (stateLock) { observerRegistered = false; }
            }
        }
        if (needSipRegister) sipCtrl.setSipCallStateListener(this::handleSipStateChange);
    }

    protected IndividualCallManager getManager() {
        IndividualCallPlugin plugin = Globals.SERVICE.getPluginManager().getPlugin(IndividualCallPlugin.class);
        return plugin != null ? plugin.getManager() : null;
    }

    private User resolveUser(String target) {
        // Numeric id first, otherwise by name.
        try {
            int id = Integer.parseInt(target);
            User u = Globals.SERVICE.getUserManager().getUser(id);
            if (u != null) return u;
        } catch (NumberFormatException ignored) {}
        return Globals.SERVICE.getUserManager().getUserByName(target);
    }

    /**
     * Runs the task on the JavaFX application thread and waits up to
     * {@link #FX_TIMEOUT_SECS} seconds for it to finish.
     */
    private void runOnFxAndWait(Runnable task) {
        if (Platform.isFxApplicationThread()) { task.run(); return; }
        CompletableFuture<Void> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { task.run(); f.complete(null); } catch (Exception e) { f.completeExceptionally(e); }
        });
        try {
            f.get(FX_TIMEOUT_SECS, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.warn("runOnFxAndWait did not complete in time: {}", e.getMessage());
        }
    }

    /** Same as runOnFxAndWait, but hands the task's return value back; null on failure or timeout. */
    private <T> T runOnFxAndGet(Supplier<T> task) {
        if (Platform.isFxApplicationThread()) return task.get();
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { f.complete(task.get()); } catch (Exception e) { f.completeExceptionally(e); }
        });
        try {
            return f.get(FX_TIMEOUT_SECS, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.warn("runOnFxAndGet did not complete: {}", e.getMessage());
            return null;
        }
    }

    // ---- JSON helpers ----

    private String buildSnapshot() {
        Phase currentPhase;
        String cause;
        User currentPeer;
        String sipNumber;
        SipCall bridge;
        synchronized (stateLock) {
            currentPhase = phase;
            cause = lastCause;
            currentPeer = peer;
            sipNumber = sipPeer;
            bridge = activeSipCall;
        }
        String peerJson = sipNumber != null ? bridgePeerJson(bridge, sipNumber) : userJson(currentPeer);
        return "{"
                + "\"call\":" + q(phaseLabel(currentPhase)) + ","
                + "\"type\":" + q(callTypeLabel(currentPhase, bridge)) + ","
                + "\"cause\":" + (cause != null ? q(cause) : "null") + ","
                + "\"peer\":" + peerJson + ","
                + selCallJson(bridge)
                + environmentJson() + ","
                + "\"port\":" + port
                + "}";
    }

    /**
     * PTT grant/request state, connection state and the logged-in
     * dispatcher, included in every snapshot.
     */
    protected String environmentJson() {
        boolean pttGranted = false;
        boolean pttRequested = false;
        try {
            Ptt ptt = Globals.SERVICE.getPttManager().getPtt();
            if (ptt != null) { pttGranted = ptt.isGranted(); pttRequested = ptt.isRequested(); }
        } catch(Exception ignore) {}
        User cu = null;
        try { cu = Globals.SERVICE.getUserManager().getCurrentUser(); } catch(Exception ignore) {}
        return "\"ptt\":{\"granted\":" + pttGranted + ",\"requested\":" + pttRequested + "},"
             + "\"connected\":" + Globals.SERVICE.isConnected() + ","
             + "\"dispatcher\":" + userJson(cu);
    }

    private Response okResp(String message) {
        String json = "{\"ok\":true," + (message != null ? "\"message\":" + q(message) + "," : "")
                + "\"snapshot\":" + buildSnapshot() + "}";
        return newFixedLengthResponse(Response.Status.OK, MIME_JSON, json);
    }

    private Response errResp(String message) {
        return errResp(message, Response.Status.BAD_REQUEST);
    }

    private Response errResp(String message, Response.Status status) {
        String json = "{\"ok\":false,\"error\":" + q(message) + ",\"snapshot\":" + buildSnapshot() + "}";
        return newFixedLengthResponse(status, MIME_JSON, json);
    }

    private static String userJson(User u) {
        if (u == null) return "null";
        return "{\"id\":" + u.getId() + ",\"name\":" + q(u.getName()) + "}";
    }

    /** Call type of a bridge call, or null when there is no bridge call. */
    private static SipCallBridgeController.SIP_CALL_TYPE callTypeOf(SipCall call) {
        return call != null ? call.getCallType() : null;
    }

    private static String callTypeLabel(Phase p, SipCall bridge) {
        if (p == Phase.IDLE) return "none";
        SipCallBridgeController.SIP_CALL_TYPE t = callTypeOf(bridge);
        if (t == null) return "individual";
        switch (t) {
            case TETRA: return "tetra";
            case LXR:   return "lxr";
            case SIP:   return "sip";
            default:    return "individual";
        }
    }

    private static String bridgePeerJson(SipCall bridge, String sipNumber) {
        SipCallBridgeController.SIP_CALL_TYPE t = callTypeOf(bridge);
        if (t == SipCallBridgeController.SIP_CALL_TYPE.TETRA) return "{\"tetra\":" + q(sipNumber) + "}";
        if (t == SipCallBridgeController.SIP_CALL_TYPE.LXR) {
            LXRAnalogDialView.LxrCallData data = bridge.getLxeCallData();
            return "{\"gate\":" + q(sipNumber) + ",\"tsc\":" + q(data != null ? data.lxrNumber : null) + "}";
        }
        return "{\"pstn\":" + q(sipNumber) + "}";
    }

    /**
     * Pending Sel Call of an LXR bridge call (number and status); empty for
     * any other call type. An empty number is reported as null.
     */
    private static String selCallJson(SipCall bridge) {
        if (callTypeOf(bridge) != SipCallBridgeController.SIP_CALL_TYPE.LXR) return "";
        String tsc = bridge.getPendingSelCallNumber();
        if (tsc != null && tsc.isEmpty()) tsc = null;
        String status = bridge.getPendingSelCallStatus();
        return "\"sel_call\":{\"tsc\":" + q(tsc) + ",\"status\":" + q(status) + "},";
    }

    private static String phaseLabel(Phase p) {
        switch (p) {
            case OUTGOING: return "outgoing_ringing";
            case INCOMING: return "incoming_ringing";
            case ACTIVE:   return "active";
            default:       return "idle";
        }
    }

    private static String q(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }
}
