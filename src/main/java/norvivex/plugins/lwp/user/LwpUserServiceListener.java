/*
 * Listener contract that receives the whole LWP user list after each load from the server.
 */
package norvivex.plugins.lwp.user;

import java.util.List;

public interface LwpUserServiceListener {

    /**
     * The LWP user list was (re)loaded from the server.
     */
    void onLwpUsersReceived(List<ServerLwpUser> lwpUsers);
}
