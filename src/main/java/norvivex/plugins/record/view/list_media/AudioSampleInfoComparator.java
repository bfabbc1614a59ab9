/*
 * Orders audio samples for the list so that the most recent sample comes first.
 */
package norvivex.plugins.record.view.list_media;

import java.util.Comparator;

import norvivex.plugins.record.audio.info.AudioSampleInfo;

/** Newest first: by start time, then by id. */
public class AudioSampleInfoComparator implements Comparator<AudioSampleInfo> {
    @Override
    public int compare(AudioSampleInfo a, AudioSampleInfo b) {
        int byTime = Long.compare(b.getStartTimestamp(), a.getStartTimestamp());
        // Samples with equal start times fall back to the higher id first, so two distinct ids
        // never compare equal.
        return byTime != 0 ? byTime : Long.compare(b.getId(), a.getId());
    }
}
