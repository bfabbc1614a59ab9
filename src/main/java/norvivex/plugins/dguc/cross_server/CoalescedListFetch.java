/*
 * Collects the success and failure callbacks of everyone asking for the same list and answers them
 * all from a single request. The caller that join reports as first must start the fetch and then
 * end it with exactly one call to completeSuccess, completeFailure or abandon. Until then running
 * stays true, and every later joiner only waits.
 */
package norvivex.plugins.dguc.cross_server;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * One list fetch shared by the callers who ask while it runs: the first joiner starts it, all are
 * answered by its outcome.
 */
public class CoalescedListFetch<T> {

    private final List<BiConsumer<Integer, List<T>>> successes = new ArrayList<>();
    private final List<Consumer<String>> failures = new ArrayList<>();
    private boolean running;

    /** Returns true when the caller must start the fetch. */
    public synchronized boolean join(BiConsumer<Integer, List<T>> success, Consumer<String> failure) {
        successes.add(success);
        failures.add(failure);
        // Every joiner is answered, even one that arrives while the fetch runs, but only the first
        // one gets true. Example: A joins and starts the fetch, B joins and gets false, and
        // completeSuccess then calls both of them.
        if (running) {
            return false;
        }
        running = true;
        return true;
    }

    /** Ends the fetch without answering its callers. */
    public synchronized void abandon() {
        reset();
    }

    public void completeSuccess(Integer code, List<T> list) {
        List<BiConsumer<Integer, List<T>>> waiting;
        synchronized (this) {
            // The callbacks are copied and the state is reset under the lock, then called outside
            // it. This lets a callback join again and start a fresh fetch without blocking on this
            // monitor.
            waiting = new ArrayList<>(successes);
            reset();
        }
        waiting.forEach(callback -> callback.accept(code, list));
    }

    public void completeFailure(String reason) {
        List<Consumer<String>> waiting;
        synchronized (this) {
            waiting = new ArrayList<>(failures);
            reset();
        }
        waiting.forEach(callback -> callback.accept(reason));
    }

    private void reset() {
        successes.clear();
        failures.clear();
        running = false;
    }
}
