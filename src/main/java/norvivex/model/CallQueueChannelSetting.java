/*
 * An immutable value: the channel id and the two flags are fixed at construction and only read
 * back through the getters.
 */
package norvivex.model;

/**
 * A queued channel of the user: a channel whose call requests reach the user's call queue, from
 * the channel itself (static) and from the calls under it (dynamic).
 */
public class CallQueueChannelSetting {
    private final int channelId;
    /**
     * The two flags are independent, so a channel can accept static requests, dynamic ones, both
     * or neither.
     */
    private final boolean acceptStaticCallRequest;
    private final boolean acceptDynamicCallRequest;

    public CallQueueChannelSetting(int channelId, boolean acceptStaticCallRequest, boolean acceptDynamicCallRequest) {
        this.channelId = channelId;
        this.acceptStaticCallRequest = acceptStaticCallRequest;
        this.acceptDynamicCallRequest = acceptDynamicCallRequest;
    }

    public int getChannelId() {
        return channelId;
    }

    public boolean isAcceptStaticCallRequest() {
        return acceptStaticCallRequest;
    }

    public boolean isAcceptDynamicCallRequest() {
        return acceptDynamicCallRequest;
    }
}
