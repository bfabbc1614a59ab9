package norvivex.plugins.inputdevices.devices.tipro;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.operations.SwitchAudioDeviceOperation;
import norvivex.model.Channel;
import norvivex.modules.audio.AudioEngine;
import norvivex.modules.multimedia.data.AudioSettings;
import norvivex.plugins.channel.ChannelService;

/**
 * Handles handset audio routing for TIPRO devices.
 *
 * With a handset endpoint configured or detected:
 *  - Current channel → plays on the handset device when offhook and the handset is available
 *  - Listening (non-current) channels → play through the speaker device, ducked while offhook
 *  - Offhook switches the input to the handset mic; onhook restores the previous input
 *
 * Without a handset endpoint, hook changes fall back to the legacy
 * default ↔ alternate output swap when an alternate output is set.
 *
 * Device matching is by exact name against {@code AudioSystem.getMixerInfo()}.
 */
public final class TiproAudioRouter {

    private static final Logger logger = LoggerFactory.getLogger(TiproAudioRouter.class);

    /** Minimum interval between device-availability checks to avoid hammering System.getMixerInfo(). */
    private static final long DEVICE_CHECK_INTERVAL_MS = 5_000;

    /**
     * Null means the slot is neither configured nor detected.
     */
    private static volatile String handsetDevice = null;
    private static volatile String speakerDevice = null;
    private static volatile String handsetMicDevice = null;
    private static volatile int duckingLevel = 30;
    private static volatile boolean offhook = false;
    private static volatile String savedDefaultInput = null;

    // Hot-plug detection state.
    private static volatile long lastCheckMs = 0L;
    /**
     * All availability flags are false until the first refresh.
     */
    private static volatile boolean handsetAvailable = false;
    private static volatile boolean speakerAvailable = false;
    private static volatile boolean handsetMicAvailable = false;

    private TiproAudioRouter() {}

    /** Applies the TIPRO audio settings. */
    public static void updateSettings(AudioSettings settings) {
        if (settings == null) return;
        handsetDevice = nullIfBlank(settings.getTiproHandsetDevice());
        speakerDevice = nullIfBlank(settings.getTiproSpeakerDevice());
        handsetMicDevice = nullIfBlank(settings.getTiproHandsetMicDevice());
        // The ducking level is taken as is. resolveVolume only clamps the result below at 0.
        duckingLevel = settings.getTiproDuckingLevel();
        // Fill in endpoints left unset. Runs before resetting lastCheckMs so the next
        // availability probe sees the freshly filled names.
        autoDetectMissingDevices();
        // Zero forces the next refreshAvailability() to enumerate immediately.
        lastCheckMs = 0;
        logger.info("TiproAudioRouter updated: handset='{}', speaker='{}', mic='{}', ducking={}%",
                handsetDevice, speakerDevice, handsetMicDevice, duckingLevel);
    }

    /**
     * Fills in any TIPRO handset/speaker/mic endpoint left unset by scanning the real
     * audio endpoints for the TIPRO vendor (see {@link TiproAudioDeviceDetector}). Explicitly
     * configured values are never overridden. No effect when nothing is detected.
     */
    private static void autoDetectMissingDevices() {
        if (handsetDevice != null && speakerDevice != null && handsetMicDevice != null) {
            return; // fully configured — nothing to detect
        }
        TiproAudioDeviceDetector.Result detected;
        try {
            detected = TiproAudioDeviceDetector.detect();
        } catch (Exception e) {
            logger.warn("TiproAudioRouter: audio endpoint auto-detection failed: {}", e.getMessage());
            return;
        }
        if (detected.isEmpty()) {
            // Nothing matched the TIPRO vendor — log what IS present so an unmatched vendor string is
            // diagnosable from the log.
            TiproAudioDeviceDetector.logAvailableEndpoints();
            return;
        }
        // Only null slots are filled. A slot the detector also left null stays null.
        if (handsetDevice == null) handsetDevice = detected.handsetDevice;
        if (speakerDevice == null) speakerDevice = detected.speakerDevice;
        if (handsetMicDevice == null) handsetMicDevice = detected.handsetMicDevice;
        logger.warn("TiproAudioRouter: auto-detected TIPRO audio endpoints ({})", detected);
    }

    /**
     * Returns the device to output this channel, or null for default.
     *
     *  - Current channel + offhook + handset available → handset device
     *  - Current channel otherwise → null
     *  - Listening channel → speaker device
     */
    public static String getDeviceForChannel(Channel channel) {
        if (handsetDevice == null) return null;
        // Availability is re-read at most once per 5 s, so a disconnect can go unnoticed for up to
        // that long.
        refreshAvailability();
        return resolveDevice(handsetDevice, speakerAvailable ? speakerDevice : null, offhook,
                handsetAvailable, channel.isCurrent(), channel.isListening());
    }

    /**
     * Pure resolver for the per-channel device used by {@link #getDeviceForChannel}.
     */
    public static String resolveDevice(String configuredHandset, String configuredSpeaker,
                                       boolean offhook, boolean handsetAvailable,
                                       boolean isCurrent, boolean isListening) {
        if (configuredHandset == null) return null;
        if (isCurrent) {
            // When the phone is offhook but the handset is absent, null routes the current channel
            // to the default device.
            return (offhook && handsetAvailable) ? configuredHandset : null;
        }
        if (!isListening) return null;
        // This may be null, which sends listening channels to the default device.
        return configuredSpeaker;
    }

    /**
     * Returns the volume (0-100) for this channel, applying ducking if appropriate.
     *
     *  - Current channel + offhook → 100% if the handset is available, else channel volume
     *  - Listening channel + offhook → channel volume * duckingLevel%
     *  - Otherwise → channel volume
     */
    public static int getVolumeForChannel(Channel channel, int originalVolume) {
        // Unlike getDeviceForChannel, this does not refresh availability and uses the last
        // snapshot.
        if (handsetDevice == null) return originalVolume;
        return resolveVolume(handsetDevice, offhook, handsetAvailable,
                channel.isCurrent(), channel.isListening(), originalVolume, duckingLevel);
    }

    /**
     * Pure resolver for the per-channel volume used by {@link #getVolumeForChannel}.
     * The current channel only gets full volume while the handset is available.
     */
    public static int resolveVolume(String configuredHandset, boolean offhook, boolean handsetAvailable,
                                    boolean isCurrent, boolean isListening,
                                    int originalVolume, int duckingLevel) {
        if (configuredHandset == null) return originalVolume;
        if (offhook && isCurrent) return handsetAvailable ? 100 : originalVolume;
        if (!isListening) return originalVolume;
        // Example: volume 80 at 30% ducking gives 80*30/100 = 24. Integer division truncates, so
        // 75 gives 22.
        if (offhook) return Math.max(0, originalVolume * duckingLevel / 100);
        return originalVolume;
    }

    /**
     * Called when the handset hookswitch changes state.
     *
     * Without a handset endpoint, performs the legacy default ↔ alternate output
     * swap if an alternate output is set. Otherwise re-routes the listening and
     * current channels, and switches the input to the handset mic when offhook,
     * restoring the previous input when onhook.
     */
    public static void onHookChanged(boolean newOffhook) {
        // The previous state is captured first so previousDeviceForChannel can rebuild the routing
        // being replaced.
        boolean wasOffhook = offhook;
        offhook = newOffhook;

        // Retry detection in case the endpoints appeared after the settings were applied.
        if (handsetDevice == null) autoDetectMissingDevices();

        if (handsetDevice == null) {
            String legacyAlt = Globals.AUDIO_VIDEO_SETTING != null
                    ? Globals.AUDIO_VIDEO_SETTING.getAlternativeOutput() : null;
            // Null is passed because this branch only runs when handsetDevice is null.
            if (shouldUseLegacySwap(null, legacyAlt)) {
                new SwitchAudioDeviceOperation(newOffhook).run();
            } else {
                // Neither a TIPRO handset endpoint nor an alternate output: skip the global
                // swap and log a hint instead.
                logger.warn("TIPRO: hook {} not routed — no TIPRO handset endpoint configured or detected, "
                        + "and no alternate audio output is set. Configure Settings → TIPRO → Handset/Speakerbox "
                        + "device; refusing the global default↔alternate swap because it would send all voice "
                        + "audio to an undefined output device.",
                        newOffhook ? "OFFHOOK" : "ONHOOK");
            }
            return;
        }

        // Force an immediate availability re-check.
        lastCheckMs = 0;
        refreshAvailability();
        logger.info("TiproAudioRouter: hook {} (handset={} avail={}, speaker={} avail={}, mic={} avail={})",
                newOffhook ? "OFFHOOK" : "ONHOOK",
                handsetDevice, handsetAvailable,
                speakerDevice, speakerAvailable,
                handsetMicDevice, handsetMicAvailable);

        AudioEngine engine = (Globals.SERVICE != null) ? Globals.SERVICE.getAudioEngine() : null;
        // Without an engine the new hook state is still recorded, but no channel is rerouted and
        // the mic is not switched.
        if (engine == null) return;

        ChannelService channelService = channelService();
        if (channelService != null) {
            for (Channel channel : channelService.getChannels()) {
                // Channels that are neither listening nor current are left untouched.
                if (!channel.isListening() && !channel.isCurrent()) continue;

                String newDevice = getDeviceForChannel(channel);
                double newVolume = getVolumeForChannel(channel, channel.getVolumeLevel());
                // The old device is rebuilt from the previous hook state and the current
                // configuration, not from what was actually applied earlier.
                String oldDevice = previousDeviceForChannel(channel, wasOffhook);

                logger.debug("TiproAudioRouter: ch#{} {} → device='{}' vol={} (was '{}')",
                        channel.getId(), channel.getName(), newDevice, (int) newVolume, oldDevice);

                engine.onHotChannelSoundChange(newDevice, newVolume, oldDevice, channel.getId());
            }
        }

        // Switch microphone (default input) based on hook state
        if ((handsetMicDevice != null && handsetMicAvailable) || (!newOffhook && savedDefaultInput != null)) {
            if (newOffhook) {
                savedDefaultInput = (Globals.AUDIO_VIDEO_SETTING != null)
                        ? Globals.AUDIO_VIDEO_SETTING.getDefaultInput() : "";
                engine.switchInputDevice(handsetMicDevice);
                logger.info("TiproAudioRouter: mic → handset '{}'", handsetMicDevice);
            } else {
                // This is null if no offhook saved an input since the last restore.
                engine.switchInputDevice(savedDefaultInput);
                logger.info("TiproAudioRouter: mic ← restored '{}'", savedDefaultInput);
                savedDefaultInput = null;
            }
        }
    }

    /**
     * Returns true when the hookswitch should trigger the legacy
     * default↔alternate output swap: no handset device is configured and
     * the alternate output is set (non-null, non-blank).
     */
    static boolean shouldUseLegacySwap(String configuredHandset, String alternateOutput) {
        if (configuredHandset != null) return false;
        return alternateOutput != null && !alternateOutput.isBlank();
    }

    /**
     * The output device this channel was previously routed to: current channel →
     * handset if it was offhook, else null; other channels → speaker.
     */
    private static String previousDeviceForChannel(Channel channel, boolean wasOffhook) {
        if (channel.isCurrent()) return wasOffhook ? handsetDevice : null;
        return speakerDevice;
    }

    /**
     * Refresh handset / speaker / mic availability snapshot. No-op when called within
     * {@link #DEVICE_CHECK_INTERVAL_MS} of the last refresh. Logs disconnection /
     * reconnection transitions.
     */
    private static void refreshAvailability() {
        long now = System.currentTimeMillis();
        // If the clock moves backwards, the difference is negative and refreshes are skipped until
        // the clock catches up.
        if (now - lastCheckMs < DEVICE_CHECK_INTERVAL_MS) return;
        lastCheckMs = now;

        Set<String> present;
        try {
            // On failure the old flags are kept. lastCheckMs is already updated, so the next
            // attempt waits the full interval.
            present = Arrays.stream(AudioSystem.getMixerInfo())
                    .map(Mixer.Info::getName)
                    .collect(Collectors.toSet());
        } catch (Exception e) {
            logger.warn("TiproAudioRouter: failed to enumerate audio devices: {}", e.getMessage());
            return;
        }

        // Matching is by exact mixer name. An unset slot always counts as unavailable.
        boolean newHandset = handsetDevice != null && present.contains(handsetDevice);
        boolean newSpeaker = speakerDevice != null && present.contains(speakerDevice);
        boolean newHandsetMic = handsetMicDevice != null && present.contains(handsetMicDevice);

        // Transitions are compared against the previous snapshot. Because the flags start false,
        // the first refresh logs "reconnected" for devices that were already present.
        if (handsetDevice != null && handsetAvailable && !newHandset)
            logger.warn("TiproAudioRouter: handset device '{}' disconnected — falling back to default",
                    handsetDevice);
        else if (handsetDevice != null && !handsetAvailable && newHandset)
            logger.info("TiproAudioRouter: handset device '{}' reconnected", handsetDevice);

        if (speakerDevice != null && speakerAvailable && !newSpeaker)
            logger.warn("TiproAudioRouter: speaker device '{}' disconnected — falling back to default",
                    speakerDevice);
        else if (speakerDevice != null && !speakerAvailable && newSpeaker)
            logger.info("TiproAudioRouter: speaker device '{}' reconnected", speakerDevice);

        if (handsetMicDevice != null && handsetMicAvailable && !newHandsetMic)
            logger.warn("TiproAudioRouter: handset mic '{}' disconnected — mic will not switch on offhook",
                    handsetMicDevice);
        else if (handsetMicDevice != null && !handsetMicAvailable && newHandsetMic)
            logger.info("TiproAudioRouter: handset mic '{}' reconnected", handsetMicDevice);

        handsetAvailable = newHandset;
        speakerAvailable = newSpeaker;
        handsetMicAvailable = newHandsetMic;
    }

    private static ChannelService channelService() {
        try {
            // Any failure, including a null Globals.SERVICE, yields null and routing of channels
            // is skipped.
            return Globals.SERVICE.getPluginManager().getPlugin(ChannelService.class);
        } catch (Exception e) {
            logger.warn("TiproAudioRouter: cannot access ChannelService: {}", e.getMessage());
            return null;
        }
    }

    private static String nullIfBlank(String s) {
        // Whitespace-only settings count as unset, so auto-detection can fill them.
        return (s != null && !s.isBlank()) ? s : null;
    }
}
