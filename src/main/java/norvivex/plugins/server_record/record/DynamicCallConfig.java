/*
 * Holds the dynamic call configuration of a call channel: the call id and the user ids to add.
 */
package norvivex.plugins.server_record.record;

/**
 * The "dynamic_call_config" JSON of a call channel.
 */
public class DynamicCallConfig {
    private String callId;
    private int[] userIdsToAdd;

    public String getCallId() {
        return callId;
    }

    public int[] getUserIdsToAdd() {
        return userIdsToAdd;
    }

    public void setUserIdsToAdd(int[] userIdsToAdd) {
        this.userIdsToAdd = userIdsToAdd;
    }
}
