/*
 * Schedules repeating tasks on two shared schedulers that are built when the class loads, one with
 * ordinary threads and one with daemon threads. start and startDaemon return the task's Future,
 * and stop cancels it.
 */
package norvivex.dc.common.ticker;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs periodic tasks on shared scheduler threads. A task that throws is not repeated, so callers
 * catch inside their runnable. {@link #startDaemon} uses daemon threads that do not keep the JVM
 * alive; {@link #start} uses ordinary threads.
 */
public final class Ticker {

    /**
     * Once a task is scheduled here, these ordinary threads count toward keeping the JVM running.
     */
    private static final ScheduledExecutorService SCHEDULER = createScheduler("ticker", false);
    private static final ScheduledExecutorService DAEMON_SCHEDULER = createScheduler("ticker-daemon", true);

    private Ticker() {
    }

    private static ScheduledExecutorService createScheduler(String name, boolean daemon) {
        // Threads are numbered per scheduler, for example ticker-1, ticker-2 and ticker-daemon-1.
        AtomicInteger counter = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
            thread.setDaemon(daemon);
            return thread;
        };
        // Each scheduler has two threads, so at most two of its tasks run at the same moment and
        // the others wait their turn.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2, factory);
        // Stopped tasks leave the queue at once instead of waiting for their next run time.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    /**
     * Runs the task every periodMs, first after delayMs.
     */
    public static Future<?> start(Runnable task, long delayMs, long periodMs) {
        // Runs at a fixed rate: with periodMs 1000, runs aim at 1 s, 2 s and 3 s after the first.
        // A run that takes too long delays the next run rather than overlapping it. periodMs must
        // be positive, or scheduling throws IllegalArgumentException.
        return SCHEDULER.scheduleAtFixedRate(task, delayMs, periodMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the task at once and then every periodMs.
     */
    public static Future<?> start(Runnable task, long periodMs) {
        return start(task, 0, periodMs);
    }

    public static Future<?> startDaemon(Runnable task, long delayMs, long periodMs) {
        // Same timing as start, but on the daemon scheduler.
        return DAEMON_SCHEDULER.scheduleAtFixedRate(task, delayMs, periodMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Null-safe; a run already in progress is allowed to finish.
     */
    public static void stop(Future<?> future) {
        if (future != null) {
            future.cancel(false);
        }
    }
}
