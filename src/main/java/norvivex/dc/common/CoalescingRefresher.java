/*
 * Folds bursts of requests into one delayed run of the action. The scheduler receives the task and
 * the delay in milliseconds; its return value is ignored.
 */
package norvivex.dc.common;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

/**
 * Runs an action at most once per interval however often it is requested: the first request
 * schedules the action after the interval, later requests until then join it.
 */
public class CoalescingRefresher {
    private final Runnable action;
    private final long intervalMs;
    private final BiFunction<Runnable, Long, ?> scheduler;
    private final AtomicBoolean pending = new AtomicBoolean();

    public CoalescingRefresher(Runnable action, long intervalMs, BiFunction<Runnable, Long, ?> scheduler) {
        this.action = action;
        this.intervalMs = intervalMs;
        this.scheduler = scheduler;
    }

    public void request() {
        // Only the request that flips pending from false schedules; the rest return until the task
        // runs.
        if (pending.compareAndSet(false, true)) {
            scheduler.apply(() -> {
                // Cleared before the action, so a request made while it runs schedules a new run.
                pending.set(false);
                action.run();
            }, intervalMs);
        }
    }
}
