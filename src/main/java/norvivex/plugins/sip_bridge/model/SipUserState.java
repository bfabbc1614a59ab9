package norvivex.plugins.sip_bridge.model;

/**
 * SIP leg state of one call participant, as far as the dispatcher has seen it: New when added,
 * Starting once sip_start is sent, then InProgress, Established and End from the user's
 * reported sip_state.
 */
public enum SipUserState {
    New,
    Starting,
    InProgress,
    Established,
    End
}
