/*
 * Ties one websocket connection to the map server's lifecycle. Opening registers it and takes its
 * client id, closing unregisters it, and each received frame's payload goes to the server's
 * parser. The client id stays 0 until onOpen has run.
 */
package norvivex.service.map;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoWSD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A websocket client of the local map server: announced to the server when open, its frames handed
 * to the server's parser, removed when closed.
 */
public abstract class AbstractMapSocket extends NanoWSD.WebSocket {

    private static final Logger logger = LoggerFactory.getLogger(AbstractMapSocket.class.getName());

    private final AbstractMapProxyService service;
    private long clientId;

    protected AbstractMapSocket(IHTTPSession handshakeRequest, AbstractMapProxyService service) {
        super(handshakeRequest);
        this.service = service;
    }

    public long getClientId() {
        return clientId;
    }

    @Override
    protected void onOpen() {
        clientId = service.register(this);
        // No message exists at connect time, so null is passed.
        service.onWebSocketClientConnected(clientId, null);
    }

    @Override
    protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
        service.unregister(this);
        service.onCloseSocket();
    }

    @Override
    protected void onMessage(NanoWSD.WebSocketFrame message) {
        // The raw payload bytes are passed for text and binary frames alike.
        service.parseMessage(message.getBinaryPayload());
    }

    @Override
    protected void onPong(NanoWSD.WebSocketFrame pong) {
    }

    @Override
    protected void onException(IOException exception) {
        // I/O errors are only logged here.
        logger.info("Map client {}: {}", clientId, exception.toString());
    }
}
