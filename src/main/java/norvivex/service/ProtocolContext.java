package norvivex.service;

import norvivex.model.User;

/**
 * What a protocol handler may look up while it handles a message.
 */
public interface ProtocolContext {
    /** The known user with that id, or null. */
    User getUser(int userId);
}
