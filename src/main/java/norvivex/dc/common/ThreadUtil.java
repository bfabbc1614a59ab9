/*
 * Builds and stops thread pools for background work. newBoundedCachedThreadPool creates a
 * size-capped pool of named daemon threads, and shutdownExecutorService gives such a pool a grace
 * period before interrupting it.
 */
package norvivex.dc.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThreadUtil {

    private static final Logger logger = LoggerFactory.getLogger(ThreadUtil.class.getName());

    /**
     * How long an idle thread waits before it ends; this covers core threads as well.
     */
    private static final long IDLE_SECONDS = 60;

    private ThreadUtil() {
    }

    /**
     * A pool that, like a cached pool, starts threads on demand and lets idle ones die after a
     * minute, but never runs more than {@code maxThreads} at once: further tasks wait in the queue.
     * Threads are named {@code namePrefix-N} and are daemons, so they never keep the JVM alive.
     */
    public static ExecutorService newBoundedCachedThreadPool(int maxThreads, String namePrefix) {
        // Each pool has its own counter, so its threads are numbered from 1 as namePrefix-1,
        // namePrefix-2 and so on.
        AtomicInteger counter = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, namePrefix + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        // Core size equals maximum size and the queue is unbounded, so the pool starts one thread
        // per task until maxThreads exist and queues the rest. With maxThreads 3 and five tasks at
        // once, three run and two wait.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxThreads, maxThreads, IDLE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory);
        // Lets core threads time out after IDLE_SECONDS as well; otherwise every thread once
        // started would stay alive for the life of the pool.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Stops accepting tasks and waits up to {@code timeoutSeconds} for the running ones; whatever is
     * still running then is interrupted.
     */
    public static void shutdownExecutorService(ExecutorService executor, int timeoutSeconds) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
                logger.warn("Executor did not finish within {} s, interrupting its tasks", timeoutSeconds);
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // If this thread is interrupted while waiting, the pool is stopped at once and the
            // interrupt flag is set again, so the caller still sees the interruption.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
