/*
 * Holds the lower-case name fragments that identify TIPRO audio endpoints and tell the handset
 * from the speakerbox. Each role is an array, and an endpoint matches a role when its name
 * contains any fragment of it.
 */
package norvivex.plugins.inputdevices.devices.tipro;

/**
 * Name tokens of the TIPRO audio endpoints, matched against lower-cased Java Sound mixer names by
 * TiproAudioDeviceDetector, so they must be lower-case.
 */
public final class TiproConstants {

    /** An endpoint whose name contains one of these belongs to a TIPRO device. */
    public static final String[] AUDIO_VENDOR_TOKENS = {"tipro"};

    /** The handset earpiece and microphone. */
    public static final String[] AUDIO_HANDSET_TOKENS = {"handset"};

    /** The speakerbox loudspeaker. */
    public static final String[] AUDIO_SPEAKER_TOKENS = {"speaker"};

    /**
     * Constants only; no instances.
     */
    private TiproConstants() {
    }
}
