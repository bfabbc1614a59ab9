/*
 * Swaps which account's databases are open: both databases close first, then the active user
 * folder is set or cleared, then the settings reload from that place, and the data database
 * reopens only when a real account was chosen.
 */
package norvivex.dc.login;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.WorkingDirectoryManager;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.database.DatabaseBootstrap;
import norvivex.dc.database.PersistenceHolder;

/**
 * Attaches the databases of one saved account: the settings and data databases in its folder.
 */
public final class ProfileDbSwitcher {

    private static final Logger logger = LoggerFactory.getLogger(ProfileDbSwitcher.class.getName());

    private ProfileDbSwitcher() {
    }

    /**
     * Closes the databases of the current account and opens those of the account with this
     * profile hash, creating its folder if needed. {@code null} detaches: the settings then come
     * from the working directory and no data database is open, so an account folder can be
     * renamed or deleted.
     */
    public static synchronized void switchTo(String hash) {
        // synchronized keeps two switches from interleaving their close and open steps, so one
        // switch can never open a database while another closes it.
        logger.info("Switching the profile databases to {}", hash == null ? "none" : hash);
        // Both closes run before the active user changes, so no connection is still open on the
        // previous account's folder when the folder switches.
        PersistenceHolder.closeEntityManagerFactory();
        DatabaseBootstrap.closeConnections();
        if (hash == null) {
            WorkingDirectoryManager.getInstance().clearActiveUser();
        } else {
            WorkingDirectoryManager.getInstance().setActiveUser(hash);
        }
        // Reinit comes after the active user is set, so it reads from the new account's folder, or
        // from the working directory after a detach.
        NorvivexDC.SETTINGS.reinit();
        if (hash != null) {
            PersistenceHolder.openEntityManagerFactory();
        }
    }
}
