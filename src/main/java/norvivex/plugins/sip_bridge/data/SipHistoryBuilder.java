/*
 * Creates a SipHistoryItem by passing every argument, in the same order, to the record's
 * constructor, with no checks or defaults added.
 */
package norvivex.plugins.sip_bridge.data;

public final class SipHistoryBuilder {

    private SipHistoryBuilder() {
    }

    public static SipHistoryItem build(int id, int serverId, int userId, String sipNumber, String mySipNumber,
                                       String direction, long startTime, int durationSec) {
        return new SipHistoryItem(id, serverId, userId, sipNumber, mySipNumber, direction, startTime, durationSec);
    }
}
