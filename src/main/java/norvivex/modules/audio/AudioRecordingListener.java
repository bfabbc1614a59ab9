/*
 * Callback receiving a start-or-stop flag and an int target whenever recording changes.
 */
package norvivex.modules.audio;

/**
 * Told when managed recording (the user's own voice transmission) starts or stops.
 */
public interface AudioRecordingListener {
    void onRecordingChanged(boolean start, int target);
}
