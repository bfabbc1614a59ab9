package norvivex.plugins.inputdevices.devices.tipro;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Best-effort auto-detection of the TIPRO handset/speaker/mic audio endpoints.
 *
 * <p>Endpoints are selected among those whose names contain a TIPRO vendor token, by handset and
 * speaker tokens in their names. With exactly two TIPRO outputs, the one not matched fills the
 * missing role. The handset mic is taken by token match, or as the only TIPRO input.</p>
 */
public final class TiproAudioDeviceDetector {

    private static final Logger logger = LoggerFactory.getLogger(TiproAudioDeviceDetector.class);

    private TiproAudioDeviceDetector() {}

    /** Detected handset/speaker/microphone endpoint names, or {@code null} for any not found. */
    public static final class Result {
        public final String handsetDevice;
        public final String speakerDevice;
        public final String handsetMicDevice;

        Result(String handsetDevice, String speakerDevice, String handsetMicDevice) {
            this.handsetDevice = handsetDevice;
            this.speakerDevice = speakerDevice;
            this.handsetMicDevice = handsetMicDevice;
        }

        /** True when nothing was detected. */
        public boolean isEmpty() {
            return handsetDevice == null && speakerDevice == null && handsetMicDevice == null;
        }

        @Override
        public String toString() {
            return "handset='" + handsetDevice + "', speaker='" + speakerDevice + "', mic='" + handsetMicDevice + "'";
        }
    }

    /** Enumerates the real Java Sound capture/playback endpoints, then detects the TIPRO ones. */
    public static Result detect() {
        // enumerate(true) gives playback endpoints and enumerate(false) gives capture endpoints.
        return detect(enumerate(true), enumerate(false));
    }

    /**
     * Core selection logic, free of JVM audio enumeration.
     *
     * @param outputs playback endpoint names as returned by {@code AudioSystem}
     * @param inputs  capture endpoint names as returned by {@code AudioSystem}
     */
    static Result detect(List<String> outputs, List<String> inputs) {
        // Both lists are narrowed to vendor-token names first, so handset and speaker tokens only
        // matter on TIPRO endpoints.
        List<String> tiproOut = vendorEndpoints(outputs);
        List<String> tiproIn = vendorEndpoints(inputs);

        // The first match in AudioSystem order wins when several names match.
        String handset = firstMatching(tiproOut, TiproConstants.AUDIO_HANDSET_TOKENS);
        String speaker = firstMatching(tiproOut, TiproConstants.AUDIO_SPEAKER_TOKENS);

        // Exactly two TIPRO outputs → the unmatched one takes the missing role.
        if (tiproOut.size() == 2) {
            if (handset == null && speaker != null) {
                handset = other(tiproOut, speaker);
            } else if (speaker == null && handset != null) {
                speaker = other(tiproOut, handset);
            }
        }
        // A name containing both a handset and a speaker token matches both slots. The handset
        // keeps it.
        if (handset != null && handset.equals(speaker)) {
            speaker = null; // never alias the same endpoint to both slots
        }

        // Mic: token match on the endpoint name, else the only TIPRO input.
        String handsetMic = firstMatching(tiproIn, TiproConstants.AUDIO_HANDSET_TOKENS);
        // A single TIPRO input is taken as the mic even without a handset token. With two or more
        // unmatched inputs the mic stays null.
        if (handsetMic == null && tiproIn.size() == 1) {
            handsetMic = tiproIn.get(0);
        }

        return new Result(handset, speaker, handsetMic);
    }

    /**
     * Logs all playback and capture endpoints when detection finds nothing, so a vendor string that
     * does not match {@link TiproConstants#AUDIO_VENDOR_TOKENS} is diagnosable from the log.
     */
    public static void logAvailableEndpoints() {
        logger.warn("TIPRO: audio endpoint auto-detection found no TIPRO device. Outputs={}",
                enumerate(true));
        logger.warn("TIPRO: audio endpoint auto-detection found no TIPRO device. Inputs={}",
                enumerate(false));
    }

    /**
     * A null list yields an empty list, never null.
     */
    private static List<String> vendorEndpoints(List<String> names) {
        List<String> out = new ArrayList<>();
        if (names == null) {
            return out;
        }
        for (String n : names) {
            if (containsAny(n, TiproConstants.AUDIO_VENDOR_TOKENS)) {
                out.add(n);
            }
        }
        return out;
    }

    /** First name whose lower-cased form contains any of {@code tokens}, else null. */
    private static String firstMatching(List<String> names, String[] tokens) {
        for (String n : names) {
            if (containsAny(n, tokens)) {
                return n;
            }
        }
        return null;
    }

    /** The entry of a 2-element {@code pair} that is not {@code taken}, else null. */
    private static String other(List<String> pair, String taken) {
        for (String n : pair) {
            if (!n.equals(taken)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Names are lower-cased with Locale.ROOT, so tokens only match if they are lower-case
     * themselves. A null name never matches.
     */
    static boolean containsAny(String name, String[] tokens) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String t : tokens) {
            if (lower.contains(t)) {
                return true;
            }
        }
        return false;
    }

    // For a playback (SourceDataLine) device the relevant line surface is the SOURCE, not the TARGET.
    private static List<String> enumerate(boolean playback) {
        List<String> out = new ArrayList<>();
        Class<?> wanted = playback ? SourceDataLine.class : TargetDataLine.class;
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            try {
                Mixer m = AudioSystem.getMixer(info);
                Line.Info[] lines = playback ? m.getSourceLineInfo() : m.getTargetLineInfo();
                // Only the first line info of each mixer is checked. A mixer whose first line is
                // not a SourceDataLine or TargetDataLine is left out. Duplicate mixer names are
                // kept.
                if (lines.length >= 1 && lines[0].getLineClass().equals(wanted)) {
                    out.add(info.getName());
                }
            } catch (Exception ignored) {
                // unavailable mixer — skip
            }
        }
        return out;
    }
}
