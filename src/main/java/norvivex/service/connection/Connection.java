/*
 * Opens a TLS connection to host:port and subscribes to a Server-Sent Events stream with a
 * bearer-token GET. Incoming bytes are split into frames and parsed into event-type/data pairs,
 * and each pair is handed to every registered listener on a virtual thread. connect() runs the
 * whole connection lifetime on a daemon thread. The Netty pipeline built there goes idle
 * detection, TLS, HTTP codec, status check, frame accumulator, dispatcher. State shared across
 * threads is the listener list, the lazily rebuilt worker group and the intentionalDisconnect
 * flag, which disconnect() sets before shutting the group so the close callback can tell a
 * requested close from a failure.
 */
package norvivex.service.connection;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;
import norvivex.security.tls.NorvivexTls;

public class Connection {
    private static final Logger logger = LoggerFactory.getLogger(Connection.class.getName());
    /**
     * Frames are cut only at two consecutive LF bytes, matched on raw bytes before any UTF-8
     * decoding.
     */
    private static final String BOUNDARY = "\n\n";

    // Defence-in-depth ceiling for the SSE frame accumulator.
    static final int MAX_ACCUMULATED_FRAME_BYTES = 1 << 20; // 1 MiB


    /**
     * host and port serve three purposes: the TCP connect, the TLS engine, and the HTTP Host
     * header.
     */
    private final String host;
    private final int port;
    private final String token;
    /**
     * Copy-on-write lets the Netty thread, the connect thread and dispatch tasks iterate a
     * snapshot while other threads add or remove listeners.
     */
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Replaced or set to null only inside the synchronized ensureWorkerGroup and closeWorkerGroup.
     */
    private volatile EventLoopGroup workerGroup;

    // Cap on how many onDataReceived() callbacks may run concurrently. The dispatcher
    // pool is a virtual-thread executor (no fixed cap of its own), so this
    // semaphore is what bounds the number of in-flight listener callbacks.
    // Permits are held for the full onDataReceived() duration; excess submissions
    // wait on the semaphore.
    static final int LISTENER_DELIVERY_PERMITS = 16;
    private final Semaphore deliveryPermits = new Semaphore(LISTENER_DELIVERY_PERMITS);

    /**
     * Runs one virtual thread per listener delivery and is shut down only by close().
     */
    private final ExecutorService executorService = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Only disconnect() assigns this, and only to true, so once set it also suppresses failure
     * callbacks for any later connect() on the same instance.
     */
    private volatile boolean intentionalDisconnect = false;


    public Connection(String host,
                      int port,
                      String token) {
        this.host = host;
        this.port = port;
        this.token = token;
    }

    /**
     * Returns at once; the daemon thread blocks inside connectInSeparateThread until the channel
     * closes, and it does not keep the JVM alive.
     */
    public void connect() {
        Thread sseConnectionThread = new Thread(this::connectInSeparateThread, "sseConnection");
        sseConnectionThread.setDaemon(true);
        sseConnectionThread.start();
    }

    /**
     * Synchronized so concurrent connects share one group; a group that is shut down or still
     * shutting down is replaced, which lets connect() work again after disconnect().
     */
    synchronized EventLoopGroup ensureWorkerGroup() {
        EventLoopGroup loop = workerGroup;
        if (loop == null || loop.isShuttingDown() || loop.isShutdown()) {
            loop = new NioEventLoopGroup();
            workerGroup = loop;
        }
        return loop;
    }

    // Guarantees one onFailedToConnect notification per logical connection.
    void notifyFailedToConnectOnce(AtomicBoolean guard) {
        // The first caller wins. If the connect future fails, its listener notifies here; sync()
        // then rethrows that failure into the catch block, which calls again and finds the guard
        // already set.
        if (guard.compareAndSet(false, true)) {
            listeners.forEach(connectionListener -> connectionListener.onFailedToConnect(Connection.this));
        }
    }

    private void connectInSeparateThread() {
        // A fresh guard for each connection attempt, so each attempt can report at most one
        // failure.
        AtomicBoolean notifiedFailure = new AtomicBoolean(false);
        try {
            logger.error(String.format("connectInSeparateThread: %s", toString()));
            EventLoopGroup group = ensureWorkerGroup();

            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(group)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.SO_KEEPALIVE, true)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            SSLEngine engine = NorvivexTls.createEngine(host, port);
                            // Reader-idle fires after 90 seconds with no inbound data; writer and
                            // all-idle checks are disabled (0). Because this handler comes before
                            // ssl, any raw inbound bytes reset the timer.
                            ch.pipeline().addLast("idleStateHandler", new IdleStateHandler(90, 0, 0));
                            ch.pipeline().addLast("idleEventHandler", new IdleEventHandler());
                            // addLast order is the inbound order: decrypt, decode HTTP, consume
                            // the response head, frame the body, then dispatch.
                            ch.pipeline().addLast("ssl", new SslHandler(engine));
                            ch.pipeline().addLast("httpClientCodec", new HttpClientCodec());
                            ch.pipeline().addLast("httpResponseHandler", new HttpResponseHandler());
                            ch.pipeline().addLast("httpContentHandler", new HttpContentHandler());
                            ch.pipeline().addLast("dataHandler", new DataHandler());
                        }
                    });

            ChannelFuture channelFuture = bootstrap.connect(host, port);
            // On success the subscription request is written, and onConnected fires once the write
            // is queued, not once the server has answered with a 2xx status.
            channelFuture.addListener((ChannelFutureListener) future -> {
                if (future.isSuccess()) {
                    HttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET,
                            "/actions/events/subscribe/sse");
                    request.headers().set(HttpHeaderNames.HOST, host + ":" + port);
                    request.headers().set("Authorization", "Bearer " + token);
                    channelFuture.channel().writeAndFlush(request);
                    listeners.forEach(connectionListener -> connectionListener.onConnected(Connection.this));
                } else {
                    notifyFailedToConnectOnce(notifiedFailure);
                }
            }).sync();

            // Blocks this thread until the channel closes. Closing comes from the server, a
            // handler's exceptionCaught, or a worker-group shutdown. Only closes that disconnect()
            // did not request are reported as failures.
            channelFuture.channel().closeFuture()
                    .addListener((ChannelFutureListener) future -> {
                        logger.error(String.format("ChannelFutureListener, %s: %s", future.isSuccess(), toString()));
                        if (!intentionalDisconnect) {
                            listeners.forEach(connectionListener ->
                                    connectionListener.onConnectionClosedByFailure(Connection.this));
                        }
                    }).sync();
        } catch (Exception exception) {
            logger.error(ExceptionUtils.buildStackTrace(exception));
            notifyFailedToConnectOnce(notifiedFailure);
        }
    }

    public void disconnect(boolean force) {
        // The flag must be set before the group is shut down, because shutting it down closes the
        // channel and runs the close listener, which reads this flag.
        intentionalDisconnect = true;
        closeWorkerGroup(force);
    }

    private synchronized void closeWorkerGroup(boolean force) {
        try {
            EventLoopGroup group = workerGroup;
            if (group != null) {
                if (force) {
                    // force uses a zero quiet period and zero timeout; otherwise Netty's default
                    // graceful-shutdown timings apply.
                    group.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS);
                } else {
                    group.shutdownGracefully();
                }
                // Clearing the field makes the next ensureWorkerGroup build a new group rather
                // than reuse the dying one.
                workerGroup = null;
            }
        } catch (Exception exception) {
            logger.error("Connection already closed.");
        }
    }

    public void close() {
        disconnect(true);
        // The executor is shut down after the group, so no further deliveries can be submitted; a
        // later submit is rejected by the executor.
        executorService.shutdown();
    }

    boolean isExecutorShutdown() {
        return executorService.isShutdown();
    }

    /**
     * Each event becomes one task per listener, and the tasks run concurrently, so delivery order
     * across events is not guaranteed. For example, 3 listeners and 10 events make 30 tasks, of
     * which at most 16 are inside onDataReceived at once.
     */
    void dispatchDataReceived(String type, String data) {
        listeners.forEach(connectionListener -> executorService.submit(() -> {
            try {
                deliveryPermits.acquire();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                // If interrupted while waiting, the task returns without a permit, so it skips the
                // release below.
                return;
            }
            try {
                connectionListener.onDataReceived(type, data);
            } catch (Throwable deliveryFailure) {
                logger.error("Delivery of server event '{}' to {} failed",
                        type, connectionListener.getClass().getName(), deliveryFailure);
            } finally {
                // This is reached only after a successful acquire, so the permit count stays
                // balanced.
                deliveryPermits.release();
            }
        }));
    }

    public void addListener(ConnectionListener connectionListener) {
        listeners.add(connectionListener);
    }

    public void removeListener(ConnectionListener connectionListener) {
        // Passing null removes every listener.
        if (connectionListener == null) {
            listeners.clear();
        } else {
            listeners.remove(connectionListener);
        }
    }

    private class DataHandler extends ChannelInboundHandlerAdapter {
        @Override
        @SuppressWarnings("unchecked")
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // The List comes from HttpContentHandler; from frames that parse, type and data are
            // both non-null. Anything else continues to the pipeline tail.
            if (msg instanceof List<?>) {
                List<Map<String, String>> messageMapList = (List<Map<String, String>>) msg;
                for (Map<String, String> messageMap : messageMapList) {
                    String type = messageMap.get("type");
                    String data = messageMap.get("data");
                    dispatchDataReceived(type, data);
                }
            } else {
                ctx.fireChannelRead(msg);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            logger.error(ExceptionUtils.buildStackTrace(cause));
            // Closing the channel completes closeFuture, which reports onConnectionClosedByFailure
            // unless disconnect() was requested.
            ctx.channel().close();
        }
    }

    class HttpContentHandler extends ChannelInboundHandlerAdapter {
        /**
         * Holds the bytes after the last complete boundary; a new handler is made per channel, so
         * partial frames never leak across reconnects.
         */
        private byte[] accumulator = new byte[0];
        private final byte[] boundaryBytes = BOUNDARY.getBytes(StandardCharsets.UTF_8);

        int accumulatedBytes() {
            return accumulator.length;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof DefaultHttpContent)) {
                ctx.fireChannelRead(msg);
                return;
            }

            DefaultHttpContent httpContent = (DefaultHttpContent) msg;
            ByteBuf byteBuf = httpContent.content();

            try {
                // An empty chunk returns early without firing anything, but the finally block
                // still releases it.
                if (byteBuf.readableBytes() == 0) {
                    return;
                }

                byte[] chunkBytes = new byte[byteBuf.readableBytes()];
                byteBuf.readBytes(chunkBytes);

                accumulator = concat(accumulator, chunkBytes);

                List<Map<String, String>> messageMapList = new ArrayList<>();
                int boundaryIndex;
                // Example: the accumulator holds "event: a\ndata: 1\n\nevent: b". The boundary is
                // at index 16, the frame is bytes 0–15, and cutFrom is 18, so "event: b" stays
                // until a later chunk completes it.
                while ((boundaryIndex = indexOf(accumulator, boundaryBytes)) != -1) {
                    byte[] frameBytes = Arrays.copyOfRange(accumulator, 0, boundaryIndex);
                    int cutFrom = boundaryIndex + boundaryBytes.length;
                    try {
                        // Decode just this one complete frame. Decoding per frame (not per
                        // chunk) keeps multi-byte UTF-8 text intact when it spans chunks.
                        String frame = new String(frameBytes, StandardCharsets.UTF_8);
                        Map<String, String> messageMap = parseFrame(frame);
                        // The frame is dropped from the buffer whether or not it parses (see
                        // the catch below), so one bad frame can't block the frames after it.
                        accumulator = Arrays.copyOfRange(accumulator, cutFrom, accumulator.length);
                        if (messageMap != null) {
                            messageMapList.add(messageMap);
                        }
                    } catch (Exception frameException) {
                        logger.warn("Dropping unparsable SSE frame: {}", frameException.getMessage());
                        accumulator = Arrays.copyOfRange(accumulator, cutFrom, accumulator.length);
                    }
                }

                // Checked after frame extraction, so only an unterminated tail is discarded; the
                // bytes that arrive afterward, up to the next boundary, are treated as one frame.
                if (accumulator.length > MAX_ACCUMULATED_FRAME_BYTES) {
                    logger.warn("Discarding {} accumulated SSE bytes with no frame boundary in sight "
                            + "(limit {}) - resynchronising on the next boundary",
                            accumulator.length, MAX_ACCUMULATED_FRAME_BYTES);
                    accumulator = new byte[0];
                }

                // Fired even when empty; DataHandler then loops over nothing.
                ctx.fireChannelRead(messageMapList);
            } catch (Exception exception) {
                logger.error(ExceptionUtils.buildStackTrace(exception));
            } finally {
                // This handler consumes the content and forwards a new list, so it must release
                // the buffer itself on every path.
                httpContent.release();
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            logger.error(ExceptionUtils.buildStackTrace(cause));
            ctx.channel().close();
        }

        /**
         * Example: "event: a\ndata: 1" gives typeStart 0, typeEnd 8 and dataStart 9, so type is
         * "a" and data is "1". typeEnd is the first LF anywhere, so the event line must come
         * first. Data runs to the frame's end, including later lines. Frames missing any marker
         * return null and are skipped; when the event line is not first, the resulting substring
         * exception is caught by the caller and the frame is dropped.
         */
        private Map<String, String> parseFrame(String frame) {
            Map<String, String> messageMap = new HashMap<>();
            String typePrefix = "event: ";
            String typeBoundary = "\n";
            String dataPrefix = "data: ";

            int typeStart = frame.indexOf(typePrefix);
            int typeEnd = frame.indexOf(typeBoundary);
            int dataStart = frame.indexOf(dataPrefix);

            if (typeStart != -1 && typeEnd != -1 && dataStart != -1) {
                String type = frame.substring(typeStart + typePrefix.length(), typeEnd);
                String data = frame.substring(dataStart + dataPrefix.length());
                messageMap.put("type", type);
                messageMap.put("data", data);
                return messageMap;
            }
            return null;
        }

        private byte[] concat(byte[] a, byte[] b) {
            byte[] result = new byte[a.length + b.length];
            System.arraycopy(a, 0, result, 0, a.length);
            System.arraycopy(b, 0, result, a.length, b.length);
            return result;
        }

        private int indexOf(byte[] data, byte[] pattern) {
            // This is a plain left-to-right scan that returns the first match. When data is
            // shorter than the pattern the loop does not run, and the result is -1.
            for (int i = 0; i <= data.length - pattern.length; i++) {
                boolean match = true;
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        match = false;
                        break;
                    }
                }
                if (match) return i;
            }
            return -1;
        }
    }

    private class HttpResponseHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof DefaultHttpResponse) {
                String httpStatusCode = String.valueOf(((DefaultHttpResponse) msg).status().code());
                // A non-2xx status is only logged; the channel stays open. The response head is
                // never forwarded, so later handlers see only body content.
                if (!httpStatusCode.startsWith("2")) {
                    logger.error(String.format("Received bad status code (%s) from %s:%d",
                            httpStatusCode, host, port));
                }
            } else {
                ctx.fireChannelRead(msg);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            logger.error(ExceptionUtils.buildStackTrace(cause));
            ctx.channel().close();
        }
    }

    private class IdleEventHandler extends ChannelDuplexHandler {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                // Reader-idle only notifies listeners; it does not close the channel. No user
                // event, idle or otherwise, is passed further down the pipeline.
                if (((IdleStateEvent) evt).state() == IdleState.READER_IDLE) {
                    listeners.forEach(connectionListener -> connectionListener.onConnectionIdleTimeout(Connection.this));
                }
            }
        }
    }

}
