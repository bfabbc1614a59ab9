/*
 * Declares an outgoing text channel as three calls: checking it is open, queueing a send that
 * returns a future, and requesting it closed.
 */
package norvivex.plugins.maptooljs.externalcontrollers.communication.out;

import java.util.concurrent.Future;

/**
 * A text channel to the map program that sends asynchronously.
 */
public interface AsyncTextSink {

    boolean isOpen();

    Future<Void> sendText(String message);

    /** Closes the channel; errors are ignored. */
    void requestClose();
}
