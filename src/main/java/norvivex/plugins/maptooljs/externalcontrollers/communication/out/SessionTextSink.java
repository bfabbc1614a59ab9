/*
 * Adapts a websocket session to AsyncTextSink: the open check and sends go straight to the session
 * and its asynchronous remote, and closing uses the going-away close code.
 */
package norvivex.plugins.maptooljs.externalcontrollers.communication.out;

import java.io.IOException;
import java.util.concurrent.Future;

import javax.websocket.CloseReason;
import javax.websocket.Session;

/**
 * The text channel of a websocket session.
 */
public class SessionTextSink implements AsyncTextSink {

    private final Session session;

    public SessionTextSink(Session session) {
        this.session = session;
    }

    @Override
    public boolean isOpen() {
        return session.isOpen();
    }

    @Override
    public Future<Void> sendText(String message) {
        // The future comes from the container's async remote and completes when the send finishes;
        // a send failure shows only when the caller reads it.
        return session.getAsyncRemote().sendText(message);
    }

    @Override
    public void requestClose() {
        try {
            // An IOException while closing is swallowed, so requestClose never throws to its
            // caller.
            session.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "send failed"));
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}
