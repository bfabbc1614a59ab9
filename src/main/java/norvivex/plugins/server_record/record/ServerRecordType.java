/*
 * Lists the record kinds and maps a type name from stored or received text back to a constant.
 */
package norvivex.plugins.server_record.record;

/**
 * Kind of a server record: a recorded call of the recorder, or a user journal record.
 */
public enum ServerRecordType {
    GROUP_CALL,
    INDIVIDUAL_CALL,
    INDIVIDUAL_CALL_OFFLINE,
    INDIVIDUAL_CALL_MISSED,
    VIDEO_CALL_MISSED,
    PTV_CALL_MISSED,
    FDX_CALL_MISSED,
    INCOMING_SIP_CALL_MISSED,
    INCOMING_SIP_CALL_DECLINED,
    INCOMING_SIP_CALL,
    OUTGOING_SIP_CALL,
    OUTGOING_SIP_CALL_DECLINED,
    LXR_SEL_CALL,
    UNKNOWN;

    /** The type of that name; UNKNOWN for a null or unknown name. */
    public static ServerRecordType switchToValue(String value) {
        // Matching is exact and case-sensitive, so "group_call" gives UNKNOWN; a null value
        // matches no name and also falls through to UNKNOWN.
        for (ServerRecordType type : values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
