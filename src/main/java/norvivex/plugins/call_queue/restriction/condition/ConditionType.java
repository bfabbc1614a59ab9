/*
 * Plain tags naming the request fields a restriction can target; they carry no values.
 */
package norvivex.plugins.call_queue.restriction.condition;

/**
 * The fields the call-request queue can be filtered by.
 */
public enum ConditionType {
    GROUP, USER, CREATED_TIME, ACCEPTED_TIME, CLOSED_TIME, PRIORITY, STATUS
}
