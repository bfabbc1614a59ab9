/*
 * Declares four lifecycle calls; the interface keeps no state and enforces no call order.
 */
package norvivex.service;

/**
 * A service that a plugin initialises and starts when it is enabled, and stops and resets when it
 * is disabled.
 */
public interface LifecycleService {
    void init();

    void start();

    void stop();

    void reset();
}
