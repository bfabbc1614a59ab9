package norvivex.plugins;

import javafx.application.Platform;

import norvivex.service.MessageType;
import norvivex.service.ProtocolContext;

/**
 * Receives every message of the dispatcher link, on the link's reader thread, and picks the types
 * it handles.
 */
public abstract class ProtocolHandler {
    public abstract void handleMessage(MessageType type, byte[] protoBufMessage, ProtocolContext context);

    protected void runOnMainThread(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }
}
