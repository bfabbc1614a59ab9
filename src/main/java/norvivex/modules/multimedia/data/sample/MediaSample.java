package norvivex.modules.multimedia.data.sample;

import java.util.Date;
import java.util.List;

/**
 * A recorded voice sample: its stored packets, its length and the playback state and position,
 * which the player updates from its own thread.
 */
public class MediaSample {
    private List<byte[]> audio;
    /** Length of the recording, as a time span in milliseconds. */
    private Date duration;
    private volatile MediaSampleState state = MediaSampleState.Downloaded;
    /** Played time in milliseconds from the start of the recording. */
    private volatile long playTimePosition;
    /** Index of the packet playback resumes from. */
    private volatile int playPosition;
    /** Run on the FX thread whenever state or position change. */
    private Runnable onChange;

    public MediaSample() {
    }

    public MediaSample(List<byte[]> audio, Date duration, Runnable onChange) {
        this.audio = audio;
        this.duration = duration;
        this.onChange = onChange;
    }

    public List<byte[]> getAudio() {
        return audio;
    }

    public Date getDuration() {
        return duration;
    }

    public MediaSampleState getState() {
        return state;
    }

    public void setState(MediaSampleState state) {
        this.state = state;
    }

    public long getPlayTimePosition() {
        return playTimePosition;
    }

    public void setPlayTimePosition(long playTimePosition) {
        this.playTimePosition = playTimePosition;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    public Runnable getOnChange() {
        return onChange;
    }
}
