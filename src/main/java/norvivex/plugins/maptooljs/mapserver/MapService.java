/*
 * HTTP and WebSocket proxy service for the map tool, built on AbstractMapProxyService with a port,
 * root path and index file. Each WebSocket handshake yields a MaptoolsSocket tied to this service.
 * The overrides only add logging and then delegate to the base class.
 */
package norvivex.plugins.maptooljs.mapserver;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.plugins.maptooljs.MapToolJSPlugin;
import norvivex.service.map.AbstractMapProxyService;
import norvivex.service.map.AbstractMapProxyService.IWebSocketFactory;
import norvivex.service.map.AbstractMapSocket;

/**
 * Starts HTTP server on local maptool port
 */
public class MapService extends AbstractMapProxyService {

    private static final Logger logger = LoggerFactory.getLogger(MapService.class.getName());
    /**
     * Field initializers run after super(...) returns and before the constructor body, so this is
     * already set when it is passed to setWebSocketFactory.
     */
    private final IWebSocketFactory webSocketFactory = (handshake) -> new MaptoolsSocket(handshake, MapService.this);

    public MapService(MapToolJSPlugin plugin, int port, String rootPath, String indexFile) {
        super(plugin, port, rootPath, indexFile);

        setWebSocketFactory(webSocketFactory);
    }

    @Override
    public void onWebSocketClientConnected(Long clientId, byte[] msg) {
        // The client count is read before the base class handles the new client.
        logger.info("onWebSocketClientConnected(): " + clientId + ", total clients:" + getSockets().size());
        super.onWebSocketClientConnected(clientId, msg);
    }

    @Override
    public void parseMessage(byte[] msg) {
        super.parseMessage(msg);
    }


    @Override
    public void onCloseSocket() {
        logger.info("onCloseSocket()");
        super.onCloseSocket();
    }


    private static class MaptoolsSocket extends AbstractMapSocket {
        public MaptoolsSocket(IHTTPSession handshakeRequest, MapService mapService) {
            super(handshakeRequest, mapService);
        }
    }
}
