package norvivex.plugins.maptooljs.externalcontrollers.communication.out;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One daemon thread per writer sends queued frames one at a time and waits for each before taking
 * the next.
 */
public class OutboundSocketWriter {

  static final int DEFAULT_CAPACITY = 2048;
  static final long DEFAULT_SEND_TIMEOUT_MS = 5_000L;
  private static final Logger logger = LoggerFactory.getLogger(OutboundSocketWriter.class);
  private final AsyncTextSink sink;
  private final BlockingQueue<String> queue;
  private final Thread worker;
  private final AtomicBoolean running = new AtomicBoolean(true);
  private final AtomicLong droppedCount = new AtomicLong();
  private final long sendTimeoutMs;

  public OutboundSocketWriter(AsyncTextSink sink) {
    this(sink, DEFAULT_CAPACITY, DEFAULT_SEND_TIMEOUT_MS, "MapToolWs-Writer");
  }

  OutboundSocketWriter(AsyncTextSink sink, int capacity, long sendTimeoutMs, String threadName) {
    this.sink = sink;
    this.sendTimeoutMs = sendTimeoutMs;
    this.queue = new ArrayBlockingQueue<>(capacity);
    this.worker = new Thread(this::runLoop, threadName);
    this.worker.setDaemon(true);
    this.worker.start();
  }

  /**
   * Non-blocking. If the queue is full the oldest pending message is evicted
   * in favour of the new one.
   */
  public void enqueue(String message) {
    // After shutdown or a failed send, messages are discarded without counting.
    if (!running.get()) {
      return;
    }
    while (!queue.offer(message)) {
      // Evict the oldest message and retry.
      if (queue.poll() != null) {
        droppedCount.incrementAndGet();
      }
    }
  }

  public long getDroppedCount() {
    return droppedCount.get();
  }

  boolean isRunning() {
    return running.get();
  }

  public void shutdown() {
    if (!running.compareAndSet(true, false)) {
      return;
    }
    // The interrupt wakes the blocked take(). clear discards whatever is still pending.
    worker.interrupt();
    queue.clear();
  }

  private void runLoop() {
    try {
      while (running.get()) {
        String message;
        try {
          // Block on take() until something arrives or we are interrupted.
          // No busy polling — when MT is quiet, the writer thread sleeps.
          message = queue.take();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
        // Rechecked after take, so a message taken during shutdown is not sent.
        if (!running.get()) {
          return;
        }
        if (!sink.isOpen()) {
          // While the sink is closed, messages are taken and discarded, and the loop keeps
          // running.
          continue;
        }
        if (!sendOne(message)) {
          // A failed send closes the socket; the writer stops.
          return;
        }
      }
    } finally {
      // Whatever the exit path, enqueue stops accepting. The writer stays registered in
      // ExternalCommunicator until shutdownWriter removes it.
      running.set(false);
    }
  }

  /**
   * Sends one frame and waits (bounded) for the container ack. On timeout or
   * failure, asks the sink to close the socket.
   */
  private boolean sendOne(String message) {
    try {
      Future<Void> future = sink.sendText(message);
      // Waits up to 5,000 ms by default. A slow frame holds back every message queued behind it.
      future.get(sendTimeoutMs, TimeUnit.MILLISECONDS);
      return true;
    } catch (TimeoutException e) {
      logger.error(
          "MapTool websocket send timed out after {} ms; closing socket to force reconnect",
          sendTimeoutMs);
      sink.requestClose();
      return false;
    } catch (ExecutionException | RuntimeException e) {
      logger.error("MapTool websocket send failed ({}); closing socket", e.getMessage());
      sink.requestClose();
      return false;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }
}
