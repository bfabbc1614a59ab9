/*
 * Settings object holding per-sound-type device lists, default and alternative device names, TIPRO
 * handset options and gong options. Every value is read and written through plain accessors with
 * no range checks. The device map alone has no setter and is handed out live, so callers fill it
 * in place.
 */
package norvivex.modules.multimedia.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Audio device and external-device settings, stored as one JSON value (Gson) in the user's
 * settings. Field initialisers are the defaults for keys missing from the stored JSON.
 */
public class AudioSettings {
    /**
     * Starts empty; a sound type has no entry until a caller puts a list for it.
     */
    private Map<OutputSoundType, List<AudioSet>> devicesListOfType = new HashMap<>();
    /**
     * The default and alternative device names are plain strings that stay null until they are
     * set; nothing here matches them against installed devices.
     */
    private String defaultOutput;
    private String defaultInput;
    private String alternativeOutput;
    private String alternativeInput;

    private boolean tiproEnabled = true;
    /**
     * Default vendor id, used when the stored JSON carries none.
     */
    private int tiproVendorId = 0x1222;
    /** Product id filter as "0xNNNN", empty for TIPRO devices. */
    private String tiproProductIds = "";
    /**
     * Hook handling is on by default, while hook termination below is off.
     */
    private boolean tiproHookEnabled = true;
    private boolean tiproHookTerminationEnabled = false;
    /**
     * The handset, speaker and handset microphone device names have no default and stay null until
     * set.
     */
    private String tiproHandsetDevice;
    private String tiproSpeakerDevice;
    private String tiproHandsetMicDevice;
    /** Volume of listening channels while the handset is off-hook, in percent. */
    private int tiproDuckingLevel = 30;

    /**
     * The gong is on by default but has no file path until one is set.
     */
    private boolean gongEnabled = true;
    private String gongFilePath;
    private boolean gongMonitorEnabled = true;
    /**
     * Delay in milliseconds, default 120; the setter accepts any int.
     */
    private int gongMonitorDelayMs = 120;

    /**
     * Returns the live map, so changes made through it land directly in this object.
     */
    public Map<OutputSoundType, List<AudioSet>> getDevicesListOfType() {
        return devicesListOfType;
    }

    public String getDefaultOutput() {
        return defaultOutput;
    }

    public void setDefaultOutput(String defaultOutput) {
        this.defaultOutput = defaultOutput;
    }

    public String getDefaultInput() {
        return defaultInput;
    }

    public void setDefaultInput(String defaultInput) {
        this.defaultInput = defaultInput;
    }

    public String getAlternativeOutput() {
        return alternativeOutput;
    }

    public void setAlternativeOutput(String alternativeOutput) {
        this.alternativeOutput = alternativeOutput;
    }

    public String getAlternativeInput() {
        return alternativeInput;
    }

    public void setAlternativeInput(String alternativeInput) {
        this.alternativeInput = alternativeInput;
    }

    public boolean isTiproEnabled() {
        return tiproEnabled;
    }

    public void setTiproEnabled(boolean tiproEnabled) {
        this.tiproEnabled = tiproEnabled;
    }

    public int getTiproVendorId() {
        return tiproVendorId;
    }

    public void setTiproVendorId(int tiproVendorId) {
        this.tiproVendorId = tiproVendorId;
    }

    public void setTiproProductIds(String tiproProductIds) {
        this.tiproProductIds = tiproProductIds;
    }

    public boolean isTiproHookEnabled() {
        return tiproHookEnabled;
    }

    public void setTiproHookEnabled(boolean tiproHookEnabled) {
        this.tiproHookEnabled = tiproHookEnabled;
    }

    public boolean isTiproHookTerminationEnabled() {
        return tiproHookTerminationEnabled;
    }

    public void setTiproHookTerminationEnabled(boolean tiproHookTerminationEnabled) {
        this.tiproHookTerminationEnabled = tiproHookTerminationEnabled;
    }

    public String getTiproHandsetDevice() {
        return tiproHandsetDevice;
    }

    public void setTiproHandsetDevice(String tiproHandsetDevice) {
        this.tiproHandsetDevice = tiproHandsetDevice;
    }

    public String getTiproSpeakerDevice() {
        return tiproSpeakerDevice;
    }

    public void setTiproSpeakerDevice(String tiproSpeakerDevice) {
        this.tiproSpeakerDevice = tiproSpeakerDevice;
    }

    public String getTiproHandsetMicDevice() {
        return tiproHandsetMicDevice;
    }

    public void setTiproHandsetMicDevice(String tiproHandsetMicDevice) {
        this.tiproHandsetMicDevice = tiproHandsetMicDevice;
    }

    public int getTiproDuckingLevel() {
        return tiproDuckingLevel;
    }

    public void setTiproDuckingLevel(int tiproDuckingLevel) {
        this.tiproDuckingLevel = tiproDuckingLevel;
    }

    public boolean isGongEnabled() {
        return gongEnabled;
    }

    public void setGongEnabled(boolean gongEnabled) {
        this.gongEnabled = gongEnabled;
    }

    public String getGongFilePath() {
        return gongFilePath;
    }

    public void setGongFilePath(String gongFilePath) {
        this.gongFilePath = gongFilePath;
    }

    public boolean isGongMonitorEnabled() {
        return gongMonitorEnabled;
    }

    public void setGongMonitorEnabled(boolean gongMonitorEnabled) {
        this.gongMonitorEnabled = gongMonitorEnabled;
    }

    public int getGongMonitorDelayMs() {
        return gongMonitorDelayMs;
    }

    public void setGongMonitorDelayMs(int gongMonitorDelayMs) {
        this.gongMonitorDelayMs = gongMonitorDelayMs;
    }
}
