package norvivex.plugins.inputdevices.hid;

import java.util.IdentityHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.operations.GongStartOperation;
import norvivex.dc.common.operations.TerminateCallOperation;
import norvivex.dc.common.operations.TriggerAlarmOperation;
import norvivex.plugins.call_queue.CallQueuePlugin;

/**
 * Generic dispatcher for HID microphones/footswitches that should act as
 * additional inputs for hidden functions (PTT, alarm, gong, terminate call,
 * first-to-answer).
 *
 * <p>The raw HID reports are read via Windows Raw Input by
 * {@link HidPttRawInputReader}; this engine tracks the button-state byte
 * per profile and dispatches the mapped actions.
 */
public final class HidPttEngine {

    private static final Logger logger = LoggerFactory.getLogger(HidPttEngine.class);

    /** How many raw frames per profile we print at WARN level so the user can
     *  identify what the device actually emits even if {@code buttonByteIndex}
     *  is wrong. */
    private static final int RAW_FRAME_DIAGNOSTIC_LIMIT = 3;

    /**
     * Identity keys give each profile instance its own state even if two records compare equal.
     * Lookups work because the reader hands back the same instances from HidPttProfiles.PROFILES.
     */
    private final Map<HidPttDeviceProfile, ProfileState> states = new IdentityHashMap<>();
    private HidPttRawInputReader reader;

    public HidPttEngine() {
        for (HidPttDeviceProfile profile : HidPttProfiles.PROFILES) {
            states.put(profile, new ProfileState(profile));
        }
    }

    /**
     * Calling this twice does nothing the second time. On failure the reader is dropped so a later
     * call can try again.
     */
    public synchronized void start() {
        if (reader != null) return;
        if (states.isEmpty()) {
            logger.warn("HidPttEngine: no profiles registered, not starting");
            return;
        }
        reader = new HidPttRawInputReader(HidPttProfiles.PROFILES, this::onReport);
        if (!reader.start()) {
            logger.warn("HidPttEngine: reader did not start (non-Windows or registration failure)");
            reader = null;
            return;
        }
        logger.warn("HidPttEngine started, {} profile(s) registered", states.size());
    }

    public synchronized void shutdown() {
        if (reader == null) return;
        reader.stop();
        reader = null;
        /* Any `activeAction` that survived a quick stop should leave the
         * application-level state in a predictable off-position so no
         * dangling toggle keeps transmitting. */
        for (ProfileState s : states.values()) {
            // Only PTT is a toggle that needs an explicit off; the other actions are one-shot.
            if (s.activeAction == HidPttAction.PTT) {
                dispatch(HidPttAction.PTT, false);
            }
            s.activeAction = null;
            // Resetting to the release value means a held button after a restart is seen as a
            // fresh press.
            s.previousValue = s.profile.releaseValue();
        }
        logger.warn("HidPttEngine stopped");
    }

    /** Called by {@link HidPttRawInputReader} on the message-pump thread. */
    private void onReport(HidPttDeviceProfile profile, byte[] data, int length) {
        // Reports for a profile without state are dropped.
        ProfileState state = states.get(profile);
        if (state == null) return;

        logRawFrameIfDiagnostic(state, data, length);

        // Short reports are skipped but still logged above, so a wrong index shows up in the
        // diagnostic frames.
        if (profile.buttonByteIndex() >= length) return;
        // Masked to 0..255 so high bytes match the map keys; for example, byte 0x80 reads as 128,
        // not -128.
        int currentValue = data[profile.buttonByteIndex()] & 0xFF;
        // Edge-triggered: a held button repeating the same byte yields one press, not one per
        // report.
        if (currentValue == state.previousValue) return;

        int releaseValue = profile.releaseValue();
        if (currentValue == releaseValue) {
            /* Released: close any active PTT toggle. */
            if (state.activeAction == HidPttAction.PTT) {
                dispatch(HidPttAction.PTT, false);
            }
            state.activeAction = null;
            state.previousValue = currentValue;
            return;
        }

        HidPttAction action = profile.buttonMap().get(currentValue);
        if (action == null) {
            logger.warn("HidPttEngine [{}]: button code 0x{} not mapped, ignored",
                    profile.name(), String.format("%02X", currentValue));
            // Remembering the unmapped value stops repeated identical frames from warning again.
            state.previousValue = currentValue;
            return;
        }

        /* Switching from one pressed action to another (e.g. PTT -> ALARM
         * on the same hardware button) — first cleanly close the current
         * toggle so PTT doesn't get stuck On. */
        if (state.activeAction == HidPttAction.PTT && action != HidPttAction.PTT) {
            dispatch(HidPttAction.PTT, false);
        }
        dispatch(action, true);
        // Only PTT is remembered, so a later release only ever closes PTT.
        state.activeAction = (action == HidPttAction.PTT) ? action : null;
        state.previousValue = currentValue;
    }

    /**
     * PTT is the only action that reacts to pressed=false. All actions except FIRST_TO_ANSWER run
     * on the executor; FIRST_TO_ANSWER runs on the calling thread.
     */
    private void dispatch(HidPttAction action, boolean pressed) {
        switch (action) {
            case PTT -> {
                logger.warn("HidPttEngine: PTT {}", pressed ? "pressed" : "released");
                Globals.EXECUTOR_SERVICE.execute(() ->
                        Globals.SERVICE.getPttManager().requestOrTogglePtt(pressed, false));
            }
            case ALARM -> {
                if (pressed) {
                    logger.warn("HidPttEngine: ALARM triggered");
                    Globals.EXECUTOR_SERVICE.execute(new TriggerAlarmOperation());
                }
            }
            case GONG -> {
                if (pressed) {
                    logger.warn("HidPttEngine: GONG triggered");
                    Globals.EXECUTOR_SERVICE.execute(new GongStartOperation());
                }
            }
            case TERMINATE -> {
                if (pressed) {
                    logger.warn("HidPttEngine: TERMINATE triggered");
                    Globals.EXECUTOR_SERVICE.execute(new TerminateCallOperation());
                }
            }
            case FIRST_TO_ANSWER -> {
                if (pressed) {
                    // Skipped when the call-queue plugin is not loaded.
                    CallQueuePlugin cq = Globals.SERVICE.getPluginManager().getPlugin(CallQueuePlugin.class);
                    if (cq != null) {
                        logger.warn("HidPttEngine: FIRST_TO_ANSWER triggered");
                        cq.doFirstToAnswer();
                    }
                }
            }
        }
    }

    private void logRawFrameIfDiagnostic(ProfileState state, byte[] buffer, int length) {
        // Stops after RAW_FRAME_DIAGNOSTIC_LIMIT frames per profile; the count is not reset by
        // shutdown.
        if (state.diagnosticFramesLogged >= RAW_FRAME_DIAGNOSTIC_LIMIT) return;
        StringBuilder hex = new StringBuilder();
        // At most the first 16 bytes are printed, while the full length is logged.
        int len = Math.min(length, 16);
        for (int i = 0; i < len; i++) {
            if (i > 0) hex.append(' ');
            hex.append(String.format("%02X", buffer[i] & 0xFF));
        }
        logger.warn("HidPttEngine [{}]: raw report ({} bytes): {}",
                state.profile.name(), length, hex);
        state.diagnosticFramesLogged++;
    }

    private static final class ProfileState {
        final HidPttDeviceProfile profile;
        int previousValue;
        HidPttAction activeAction; // only PTT is tracked; null otherwise
        int diagnosticFramesLogged;

        ProfileState(HidPttDeviceProfile profile) {
            this.profile = profile;
            // Starting from the release value means an initial release frame is not treated as a
            // change.
            this.previousValue = profile.releaseValue();
        }
    }
}
