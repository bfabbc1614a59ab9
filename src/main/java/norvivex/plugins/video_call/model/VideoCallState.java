/*
 * The states a MultiTypeCall can be in. Their ordinals follow the order they are declared, from
 * Idle at 0 to Active at 3.
 */
package norvivex.plugins.video_call.model;

/**
 * Initiated: this dispatcher started the call and waits for the others. Ringing: another party put
 * this dispatcher into its call, which waits for an answer. Active: the call is going on. Idle: the
 * call is over or was left.
 */
public enum VideoCallState {
    Idle,
    Initiated,
    Ringing,
    Active
}
