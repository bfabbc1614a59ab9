/*
 * Lets plugins register handlers that will receive incoming protocol messages.
 */
package norvivex.service;

import norvivex.plugins.ProtocolHandler;

/**
 * Given to plugins before the connection is up, so they can hook handlers into the incoming
 * message stream.
 */
public interface ProtocolProvider {
    void addProtocolHandler(ProtocolHandler handler);
}
