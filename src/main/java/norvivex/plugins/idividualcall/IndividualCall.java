/*
 * Holds one call's other user and direction, fixed when the call is created, and its state, which
 * only classes in this package can change.
 */
package norvivex.plugins.idividualcall;

import norvivex.model.User;

/**
 * A call between this dispatcher and one other user.
 */
public class IndividualCall {

    private final User participant;
    private final IndividualCallDirection direction;
    /**
     * Volatile because the manager writes the state on the FX thread or the caller's thread while
     * views read it from other threads.
     */
    private volatile IndividualCallState state;

    IndividualCall(User participant, IndividualCallDirection direction, IndividualCallState state) {
        this.participant = participant;
        this.direction = direction;
        this.state = state;
    }

    public User getParticipant() {
        return participant;
    }

    public IndividualCallState getState() {
        return state;
    }

    public IndividualCallDirection getDirection() {
        return direction;
    }

    /**
     * Package-private so only the manager moves a call between states, and always together with
     * its observer notification.
     */
    void setState(IndividualCallState state) {
        this.state = state;
    }
}
