/*
 * The four states a call passes through; Idle is final, because the manager drops a call once it
 * reaches Idle.
 */
package norvivex.plugins.idividualcall;

/**
 * Calling: an outgoing call waits for the answer. Ringing: an incoming call waits for this
 * dispatcher. Active: both sides talk. Idle: the call is over.
 */
public enum IndividualCallState {
    Idle,
    Calling,
    Ringing,
    Active
}
