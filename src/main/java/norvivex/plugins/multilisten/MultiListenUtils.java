/*
 * Keeps a process-wide map from channel id to the listening volume percent the server set.
 * setListeningVolumePercent fills it, and clearListeningVolumePercent empties it one channel at a
 * time.
 */
package norvivex.plugins.multilisten;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The listening volume the server set for channels heard by multi-listen, as a percent of the
 * channel's own volume level.
 */
public final class MultiListenUtils {

    /**
     * A ConcurrentHashMap lets several threads update it without locking; a second set for the
     * same channel replaces the earlier percent.
     */
    private static final Map<Integer, Integer> listeningVolumePercents = new ConcurrentHashMap<>();

    private MultiListenUtils() {
    }

    public static void setListeningVolumePercent(int channelId, int volumePercent) {
        listeningVolumePercents.put(channelId, volumePercent);
    }

    /** The channel is heard at its own volume level again. */
    public static void clearListeningVolumePercent(int channelId) {
        listeningVolumePercents.remove(channelId);
    }
}
