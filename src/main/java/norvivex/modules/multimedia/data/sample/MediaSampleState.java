package norvivex.modules.multimedia.data.sample;

/**
 * Playback state of a recorded media sample.
 */
public enum MediaSampleState {
    /** The packets are at hand and the sample is not playing. */
    Downloaded,
    Playing,
    /** Encrypted packets could not be decrypted with the current key. */
    NeedToDecryption
}
