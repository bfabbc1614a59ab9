/*
 * Five filter kinds, from a result count to message text.
 */
package norvivex.plugins.record.restriction;

/**
 * The fields the recorded history can be filtered by.
 */
public enum ConditionType {
    COUNT, PARTICIPANT_USER_ID, CHANNEL_ID, DATE_TIME, MESSAGE
}
