/*
 * Four sound categories used as keys for the per-type output device lists.
 */
package norvivex.modules.multimedia.data;

/**
 * Kinds of sound the user routes to output devices separately (AudioSettings.getDevicesListOfType).
 */
public enum OutputSoundType {
    VoiceType,
    OtherNotificationsType,
    CallRequestType,
    RingtonesType
}
