/*
 * Tracks whether an external program is running and guards its launch and shutdown with
 * synchronized start and stop, while subclasses do the actual launching and killing. The port
 * passed to start is stored before execute runs, so the subclass can read it through
 * getCommunicationPort during the launch.
 */
package norvivex.plugins.maptooljs.externalcontrollers.program;

/**
 * Starts and stops an external program that talks to the console over a local communication port.
 * Subclasses launch the program in {@link #execute()}, end it in {@link #kill()} and report its own
 * exit through {@link #onProgramStop()}.
 */
public abstract class ExternalProgramController {

    private volatile boolean running;
    private volatile int communicationPort;

    /**
     * Launches the program, which is to connect back on the given port. Does nothing while it runs.
     */
    public synchronized boolean start(int communicationPort) {
        if (running) {
            return true;
        }
        this.communicationPort = communicationPort;
        // A failed launch leaves running false, so a later start tries again with its own port.
        running = execute();
        return running;
    }

    /**
     * Ends the program if it runs.
     */
    public synchronized void stop() {
        if (running) {
            // Cleared before kill, so isRunning already reads false while the program is being
            // ended.
            running = false;
            kill();
        }
    }

    public boolean isRunning() {
        return running;
    }

    protected int getCommunicationPort() {
        return communicationPort;
    }

    /**
     * Called by subclasses when the program exited by itself or after kill.
     */
    protected void onProgramStop() {
        running = false;
    }

    protected abstract boolean execute();

    protected abstract void kill();
}
