/*
 * Runs a combined HTTP and websocket server bound to 127.0.0.1. Plain requests are answered with
 * class-path resources under rootPath, and websocket handshakes are handed to a pluggable factory.
 * Sockets register here when open and unregister when closed, getting sequential client ids. Every
 * frame they receive is decoded as UTF-8 and passed to the map tool plugin.
 */
package norvivex.service.map;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoWSD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.plugins.maptooljs.MapToolJSPlugin;

/**
 * The local map server on the loopback interface: serves the map UI (the files under rootPath on
 * the class path, "/" being indexFile) and takes the map clients' websockets, whose messages go to
 * the map tool plugin.
 */
public abstract class AbstractMapProxyService extends NanoWSD {

    private static final Logger logger = LoggerFactory.getLogger(AbstractMapProxyService.class.getName());

    /** Makes the socket of a websocket handshake. */
    public interface IWebSocketFactory {
        WebSocket openWebSocket(IHTTPSession handshake);
    }

    private final MapToolJSPlugin plugin;
    private final String rootPath;
    private final String indexFile;
    /**
     * Open sockets by client id; concurrent because sockets join and leave on connection threads
     * while others read the collection.
     */
    private final Map<Long, AbstractMapSocket> sockets = new ConcurrentHashMap<>();
    private final AtomicLong lastClientId = new AtomicLong();
    /**
     * Must be set before the first handshake arrives, since openWebSocket calls it without a
     * check.
     */
    private IWebSocketFactory webSocketFactory;

    protected AbstractMapProxyService(MapToolJSPlugin plugin, int port, String rootPath, String indexFile) {
        super("127.0.0.1", port);
        this.plugin = plugin;
        this.rootPath = rootPath;
        this.indexFile = indexFile;
    }

    public void setWebSocketFactory(IWebSocketFactory webSocketFactory) {
        this.webSocketFactory = webSocketFactory;
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return webSocketFactory.openWebSocket(handshake);
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        String uri = session.getUri();
        // Example: with rootPath "/web" and indexFile "index.html", "/" reads "/web/index.html"
        // and "/js/app.js" reads "/web/js/app.js".
        String path = rootPath + (uri.equals("/") ? "/" + indexFile : uri);
        // Any URI containing ".." gets the same not-found answer as a missing resource.
        InputStream file = uri.contains("..") ? null : AbstractMapProxyService.class.getResourceAsStream(path);
        if (file == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + uri);
        }
        try (file) {
            byte[] content = file.readAllBytes();
            // The type is guessed from the file name; names it does not know are sent as
            // application/octet-stream.
            String mime = URLConnection.guessContentTypeFromName(path);
            return newFixedLengthResponse(Response.Status.OK, mime != null ? mime : "application/octet-stream",
                    new java.io.ByteArrayInputStream(content), content.length);
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    long register(AbstractMapSocket socket) {
        // Ids start at 1 and are never reused while this server object lives.
        long id = lastClientId.incrementAndGet();
        sockets.put(id, socket);
        return id;
    }

    void unregister(AbstractMapSocket socket) {
        // Removes by value, so a socket that never registered leaves the map unchanged.
        sockets.values().remove(socket);
    }

    public Collection<AbstractMapSocket> getSockets() {
        return sockets.values();
    }

    /** A map client opened its websocket. */
    public void onWebSocketClientConnected(Long clientId, byte[] msg) {
        logger.info("Map client {} connected", clientId);
    }

    /** A frame from a map client: handed to the plugin as JSON text. */
    public void parseMessage(byte[] msg) {
        plugin.onExternalMessage(new String(msg, StandardCharsets.UTF_8));
    }

    /** A map client's websocket closed. */
    public void onCloseSocket() {
        logger.info("Map client left, {} connected", sockets.size());
    }
}
