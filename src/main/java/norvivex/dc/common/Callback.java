/*
 * An action with no inputs, run later by dialogs, requests and shutdown.
 */
package norvivex.dc.common;

/**
 * A parameterless action passed to dialogs, requests and shutdown code to be run later.
 */
@FunctionalInterface
public interface Callback {

    void call();
}
