/*
 * Watches user events, forwards each visible user to the plugin's user list and keeps an
 * observable set of visible users that share their location and have a GPS position. Changes to
 * the set happen inside blocks synchronized on the set itself, so a contains-then-add check or a
 * batch insert is atomic against the other callbacks. Invisible users return before anything
 * changes, so an entry already in the set is left as it is.
 */
package norvivex.plugins.maptooljs.managers;

import java.util.Collection;

import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.model.User;
import norvivex.plugins.maptooljs.MapToolJSPlugin;
import norvivex.service.NorvivexService;

public class SharedUserListManager implements NorvivexService.UserObserver {
    private static final Logger logger = LoggerFactory.getLogger((SharedUserListManager.class.getName()));
    /**
     * Synchronized wrapper; code that iterates it from outside still needs a synchronized block on
     * the set, as the callbacks here use.
     */
    private final ObservableSet<User> sharedUsers = FXCollections.synchronizedObservableSet(FXCollections.observableSet(new User[0]));
    private final MapToolJSPlugin plugin;

    public SharedUserListManager(MapToolJSPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onUserAdded(User user) {
        if (!user.isVisible()) return;
        plugin.updateUserList(user);

        synchronized (sharedUsers) {
            if (user.isShareLocation() && user.getGpsPosition() != null)
                sharedUsers.add(user);
        }
    }

    @Override
    public void onUserUpdated(User user) {
        if (!user.isVisible()) return;
        plugin.updateUserList(user);
        synchronized (sharedUsers) {
            // Three outcomes: not yet in the set and sharing with a position means added; already
            // in and still qualifying means only logged; anything else means removed, which does
            // nothing if the user was absent.
            if (!sharedUsers.contains(user) && user.isShareLocation() && user.getGpsPosition() != null) {
                sharedUsers.add(user);
                logger.info(String.format("User position entered:  user:%s  sharePos:%s  pos:%s ",
                        user.getName(),
                        user.isShareLocation(),
                        user.getGpsPosition()));
            } else if (user.isShareLocation() && user.getGpsPosition() != null) {
                logger.info(String.format("User position updated: user:%s  sharePos:%s  pos:%s ",
                        user.getName(),
                        user.isShareLocation(),
                        user.getGpsPosition()));
            } else {
                logger.info(String.format("User position removed:  user:%s  sharePos:%s  pos:%s ",
                        user.getName(),
                        user.isShareLocation(),
                        user.getGpsPosition()));
                sharedUsers.remove(user);
            }
        }
    }

    @Override
    public void onUserRemoved(User user) {
        if (!user.isVisible()) return;
        plugin.updateUserList(user);

        synchronized (sharedUsers) {
            sharedUsers.remove(user);
        }
    }

    @Override
    public void onUsersAdded(Collection<User> users) {
        // The lock is held for the whole batch, plugin calls included, so other callbacks wait
        // until every user has been processed.
        synchronized (sharedUsers) {
            users.forEach(user -> {
                if (user.isVisible()) {
                    plugin.updateUserList(user);
                    if (user.isShareLocation() && user.getGpsPosition() != null)
                        sharedUsers.add(user);
                }
            });
        }
    }

    /**
     * Returns the live set, not a copy.
     */
    public ObservableSet<User> getSharedUsers() {
        return sharedUsers;
    }

    public void stop() {

    }
}
