/*
 * Passes participant, direction and state straight to IndividualCall's constructor, so tests in
 * other packages can build calls.
 */
package norvivex.plugins.idividualcall;

import norvivex.model.User;

/** Builds individual calls for tests outside this package (the constructor is package-private). */
public final class TestCalls {
    private TestCalls() {
    }

    public static IndividualCall call(User participant, IndividualCallDirection direction, IndividualCallState state) {
        return new IndividualCall(participant, direction, state);
    }
}
