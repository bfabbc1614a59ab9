/*
 * The callbacks the manager uses to report the start of a call and then each change of that call's
 * state.
 */
package norvivex.plugins.idividualcall;

/**
 * Told about individual calls on the FX thread: a new call, then each state change of it up to
 * Idle.
 */
public interface IndividualCallObserver {
    void newIndividualCall(IndividualCall call);

    void individualCallUpdated(IndividualCall call);
}
