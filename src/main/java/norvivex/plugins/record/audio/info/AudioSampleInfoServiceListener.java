/*
 * Called once per stored sample, after its row and talker rows exist.
 */
package norvivex.plugins.record.audio.info;

public interface AudioSampleInfoServiceListener {
    void onAudioSampleInfoCreated(AudioSampleInfo audioSampleInfo);
}
