/*
 * Gson-mapped record of a device name, an on flag and a volume percentage for one sound type, read
 * back only through getters.
 */
package norvivex.modules.multimedia.data;

/**
 * One output device selected for a sound type, read from the audio settings JSON.
 */
public class AudioSet {
    private String deviceName;
    /** True when this device is switched off (muted) for the sound type. */
    private boolean on;
    /** Volume in percent. */
    private Double volumeLevel = 90D;

    /** For Gson, so the defaults above apply to fields the JSON leaves out. */
    public AudioSet() {
    }

    /**
     * Replaces the 90 default with the given value, null included, and leaves the flag false.
     */
    public AudioSet(String deviceName, Double volumeLevel) {
        this.deviceName = deviceName;
        this.volumeLevel = volumeLevel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isOn() {
        return on;
    }

    public Double getVolumeLevel() {
        return volumeLevel;
    }
}
