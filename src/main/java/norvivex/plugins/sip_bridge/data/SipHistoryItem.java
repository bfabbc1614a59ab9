package norvivex.plugins.sip_bridge.data;

/**
 * One call of the recent list. id and serverId are -1 until the server has stored the call.
 */
public record SipHistoryItem(int id, int serverId, int userId, String sipNumber, String mySipNumber,
                             String direction, long startTime, int durationSec) {
}
