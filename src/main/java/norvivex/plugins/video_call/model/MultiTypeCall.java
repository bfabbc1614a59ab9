/*
 * Holds the fixed facts of one call (channel id, name, kind and direction) and its state, which is
 * the only field that can change.
 */
package norvivex.plugins.video_call.model;

/**
 * One video, push-to-video or full-duplex call: the temporary channel it runs in and its kind
 * ("video", "ptv", "ptvm" or "fdx"). Each call is its own object (identity), also as a map key.
 */
public class MultiTypeCall {

    private final int channelId;
    private final String name;
    private final String kind;
    private final boolean outgoing;
    /**
     * Volatile, so a state set on one thread is seen by readers on other threads. Neither equals
     * nor hashCode is overridden, so two objects for the same channel are different map keys.
     */
    private volatile VideoCallState state;

    public MultiTypeCall(int channelId, String name, String kind, boolean outgoing, VideoCallState state) {
        this.channelId = channelId;
        this.name = name;
        this.kind = kind;
        this.outgoing = outgoing;
        this.state = state;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /**
     * Whether this dispatcher started the call.
     */
    public boolean isOutgoing() {
        return outgoing;
    }

    public VideoCallState getState() {
        return state;
    }

    public void setState(VideoCallState state) {
        this.state = state;
    }
}
