/*
 * Derives a key for per-user local data from the dispatcher host, the port and the current user
 * id.
 */
package norvivex.service;

import norvivex.Globals;
import norvivex.dc.common.ConnectionUtil;
import norvivex.model.User;

/**
 * Helpers about the current connection that local files are keyed by.
 */
public final class NorvivexServiceManager {
    private NorvivexServiceManager() {
    }

    /**
     * A hash of server, port and logged-in user, so per-user local data (saved orders, gong files)
     * of different accounts do not mix.
     */
    public static int getIntHashUserConnection() {
        User current = Globals.SERVICE.getUserManager().getCurrentUser();
        // With no user logged in, the id part is empty, so every logged-out session on the same
        // host and port gets the same key.
        String user = current != null ? String.valueOf(current.getId()) : "";
        // String.hashCode can give the same int for different strings, so two connections may
        // share a key.
        return (ConnectionUtil.getHost() + ":" + ConnectionUtil.getPort() + ":" + user).hashCode();
    }
}
