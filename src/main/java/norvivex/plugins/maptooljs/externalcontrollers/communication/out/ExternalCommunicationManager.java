/*
 * Gives each outgoing sender bound to a websocket session a public start and stop, which forward
 * to the subclass hooks executeStart and executeStop. It also has a helper that hands blocking
 * work to the shared executor in Globals, so a hook can start requests without holding up its
 * caller.
 */
package norvivex.plugins.maptooljs.externalcontrollers.communication.out;

import javax.websocket.Session;

import norvivex.Globals;

/**
 * A sender of one kind of data to the map program on its session, started once the program is
 * connected and stopped when it leaves.
 */
public abstract class ExternalCommunicationManager extends ExternalCommunicator {

    protected ExternalCommunicationManager(Session session) {
        super(session);
    }

    public void start() {
        executeStart();
    }

    public void stop() {
        executeStop();
    }

    /** Runs blocking work (server requests) off the caller's thread. */
    protected void executeAsync(Runnable runnable) {
        // The runnable goes to the shared pool, so executeAsync returns before the work runs or
        // finishes.
        Globals.EXECUTOR_SERVICE.execute(runnable);
    }

    protected abstract void executeStart();

    protected abstract void executeStop();
}
