/*
 * Buffers outbound messages and drains them to a Sink in batches. Draining happens when flush is
 * called or, for scheduled feeders, on a daemon timer every 300 ms that starts on the first
 * enqueue. There are two buffers: a bounded FIFO of ordered messages that keeps its newest entries
 * when full, and a per-user map where a newer message for the same user replaces the pending one.
 * forSession caches one scheduled feeder per websocket session in the session's user properties
 * and delivers through ExternalCommunicator, which fragments long text.
 */
package norvivex.plugins.maptooljs.externalcontrollers.communication.out;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalMessageFeeder {

  public static final int ORDERED_QUEUE_CAPACITY = 512;
  public static final long FLUSH_MS = 300L;
  private static final Logger logger = LoggerFactory.getLogger(ExternalMessageFeeder.class.getName());
  private static final String SESSION_PROPERTY = ExternalMessageFeeder.class.getName();
  private final BlockingQueue<OrderedMessage> orderedQueue;
  /**
   * Held in an AtomicReference so flush can swap in an empty map and take the old one whole,
   * instead of removing entries one by one.
   */
  private final AtomicReference<ConcurrentHashMap<Integer, String>> userMessages;
  private final Object schedulerLock = new Object();
  private final Sink sink;
  private final boolean scheduledFlush;
  private ScheduledExecutorService scheduler;

  /** Manual-flush feeder. */
  public ExternalMessageFeeder(Sink sink) {
    this(sink, false);
  }

  public ExternalMessageFeeder(Sink sink, boolean scheduledFlush) {
    this.orderedQueue = new ArrayBlockingQueue<>(ORDERED_QUEUE_CAPACITY);
    this.userMessages = new AtomicReference<>(new ConcurrentHashMap<>());
    this.sink = sink;
    this.scheduledFlush = scheduledFlush;
  }

  static ExternalMessageFeeder forSession(Session session) {
    Map<String, Object> props = session.getUserProperties();
    // Locking the property map makes check-and-create atomic, so two threads asking for the same
    // session get the same feeder.
    synchronized (props) {
      ExternalMessageFeeder feeder = (ExternalMessageFeeder) props.get(SESSION_PROPERTY);
      if (feeder == null) {
        ExternalCommunicator delivery = new ExternalCommunicator(session);
        // delivery::send binds to send(String, UUID), so each flushed message may be split into
        // fragments under its UUID.
        feeder = new ExternalMessageFeeder(delivery::send, true);
        props.put(SESSION_PROPERTY, feeder);
      }
      return feeder;
    }
  }

  /** FIFO, bounded, never blocks; a full queue drops the oldest entry to keep newest. */
  public void enqueueOrdered(String message, UUID uuid) {
    OrderedMessage m = new OrderedMessage(message, uuid);
    // With 512 entries queued, each failed offer removes the head and retries, so message 513
    // evicts message 1; the loop ends once an offer succeeds.
    while (!orderedQueue.offer(m)) {
      orderedQueue.poll();    // drop oldest, retry
    }
    ensureStarted();
  }

  /** Latest-wins per user: a newer message replaces the pending one. */
  public void enqueueUser(int userId, String message) {
    ConcurrentHashMap<Integer, String> current;
    do {
      current = userMessages.get();
      current.put(userId, message);
    } while (userMessages.get() != current);   // guard against reference swap
    ensureStarted();
  }

  /** Drain pending messages to the sink. Called by the timer, or manually. */
  public void flush() {
    // Ordered messages are delivered first, in queue order; user messages follow with fresh random
    // UUIDs, in no guaranteed order across users.
    synchronized (this) {
      for (OrderedMessage m = orderedQueue.poll(); m != null; m = orderedQueue.poll()) {
        sink.deliver(m.data, m.uuid);
      }
      Map<Integer, String> snapshot = userMessages.getAndSet(new ConcurrentHashMap<>());
      for (String data : snapshot.values()) {
        sink.deliver(data, UUID.randomUUID());
      }
    }
  }

  public void stop() {
    synchronized (schedulerLock) {
      if (scheduler != null) {
        // Clearing the field lets a later enqueue start a new scheduler through ensureStarted.
        scheduler.shutdownNow();
        scheduler = null;
      }
    }
  }

  private void ensureStarted() {
    if (!scheduledFlush) {
      return;
    }

    synchronized (schedulerLock) {
      if (scheduler == null) {
        scheduler =
            Executors.newSingleThreadScheduledExecutor(
                runnable -> {
                  Thread thread = new Thread(runnable, "maptooljs-external-feeder");
                  thread.setDaemon(true);
                  return thread;
                });
        // Fixed delay counts 300 ms from the end of one flush to the start of the next, so a slow
        // sink never causes overlapping runs.
        scheduler.scheduleWithFixedDelay(this::flushSafe, FLUSH_MS, FLUSH_MS, TimeUnit.MILLISECONDS);
      }
    }
  }

  private void flushSafe() {
    try {
      // Throwables are caught because an exception escaping a scheduleWithFixedDelay task would
      // cancel all later runs.
      flush();
    } catch (Throwable t) {
      logger.error(String.format("Failed to flush messages to the external map. %s", t.getMessage()));
    }
  }

  /** Delivery target. */
  public interface Sink {

    void deliver(String message, UUID uuid);
  }

  /**
   * Pairs the payload with the UUID it was enqueued with, which the sink receives as its message
   * id.
   */
  private static final class OrderedMessage {

    private final String data;
    private final UUID uuid;

    private OrderedMessage(String data, UUID uuid) {
      this.data = data;
      this.uuid = uuid;
    }
  }
}
