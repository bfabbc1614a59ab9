/*
 * A plain bean with no logic. Its fields are what Gson writes to and reads from the channel config
 * JSON, so renaming a field changes the JSON keys. DynamicCallService fills callId, creatorId and
 * channelName when they are null or 0.
 */
package norvivex.plugins.dguc;

import java.util.List;

/**
 * A dynamic group call: a temporary channel under a parent channel into which the listed users
 * are put. Stored as the channel's "dynamic_call_config" JSON.
 */
public class DynamicCall {

    private int creatorId;
    private String callId;
    /**
     * Users moved into the call's channel once it is announced; null means none.
     */
    private List<Integer> userIdsToAdd;
    private String channelName;
    private int parentChannelId;
    /**
     * Seconds counted from the channel's creation time; 0 or less means no timeout, according to
     * getTimeToEnd.
     */
    private int timeout;

    public int getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public List<Integer> getUserIdsToAdd() {
        return userIdsToAdd;
    }

    public void setUserIdsToAdd(List<Integer> userIdsToAdd) {
        this.userIdsToAdd = userIdsToAdd;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public int getParentChannelId() {
        return parentChannelId;
    }

    public void setParentChannelId(int parentChannelId) {
        this.parentChannelId = parentChannelId;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
