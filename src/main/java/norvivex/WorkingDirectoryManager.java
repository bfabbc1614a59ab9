/*
 * Resolves the working directory once per process and derives every per-account path from it,
 * tracking which account's folder is active. getInstance() must run after the command line is
 * parsed, since the home directory is read only on the first call. The active hash is the shared
 * state: getActivePath, markUnconfirmed and clearUnconfirmed all act on whatever setActiveUser
 * last set. A new account is marked unconfirmed, cleared after a good login, and
 * purgeUnconfirmedUserDirs removes whatever is still marked; moving and deleting folders expect
 * the account's databases to be closed.
 */
package norvivex;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.core.NorvivexDC;

/**
 * Layout of the working directory (the {@code -hd} option, or {@code ~/.norvivex}):
 * <pre>
 *   log/              log files
 *   profiles/         the profile registry (ProfileManager)
 *   users/&lt;hash&gt;/     one folder per saved account: access, settings and data databases
 *   access, settings  databases used while no account is active
 * </pre>
 * The active user is the account whose folder the settings and data databases are opened in.
 * A folder created for an account that has not logged in successfully yet carries an
 * {@value #UNCONFIRMED_MARKER} marker file, so a failed first login can be cleaned up, also on a
 * later start.
 */
public class WorkingDirectoryManager {

    private static final Logger logger = LoggerFactory.getLogger(WorkingDirectoryManager.class);

    private static final String DEFAULT_DIRECTORY = ".norvivex";
    private static final String USERS_DIRECTORY = "users";
    private static final String LOG_DIRECTORY = "log";
    private static final String LOG_FILE = "norvivex.log";
    private static final String UNCONFIRMED_MARKER = "unconfirmed";

    private static volatile WorkingDirectoryManager instance;

    private final String path;

    /**
     * Volatile so a hash set on one thread is seen by others; readers copy it into a local first
     * so the null check and its use see the same value.
     */
    private volatile String activeUserHash;

    private WorkingDirectoryManager(String path) {
        this.path = path;
        File dir = new File(path);
        // A failure is only logged, not thrown, so the instance exists even when the directory
        // could not be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            logger.error("Cannot create the working directory {}", path);
        }
    }

    /**
     * The first call fixes the working directory, so the command line must be parsed before it.
     */
    public static WorkingDirectoryManager getInstance() {
        // Double-checked locking: the volatile field makes the fully built instance visible, and
        // the second check inside the lock stops two threads from both constructing one.
        if (instance == null) {
            synchronized (WorkingDirectoryManager.class) {
                if (instance == null) {
                    String home = NorvivexDC.APPLICATION_CONTEXT.getHomeDir();
                    if (home == null || home.isBlank()) {
                        // A null or blank home option falls back to the user's home, e.g.
                        // "/home/ann" becomes "/home/ann/.norvivex".
                        home = System.getProperty("user.home") + File.separatorChar + DEFAULT_DIRECTORY;
                    }
                    instance = new WorkingDirectoryManager(new File(home).getAbsolutePath());
                }
            }
        }
        return instance;
    }

    /** The working directory itself. */
    public String getPath() {
        return path;
    }

    /** The active user's folder, or the working directory while no user is active. */
    public String getActivePath() {
        String hash = activeUserHash;
        // E.g. with path "/home/ann/.norvivex" and active hash "ab12" this gives
        // "/home/ann/.norvivex/users/ab12"; with none active, the working directory itself.
        return hash == null ? path : getUserPath(hash);
    }

    /** The application log file. */
    public String getLogPath() {
        return path + File.separatorChar + LOG_DIRECTORY + File.separatorChar + LOG_FILE;
    }

    /** The folder of the account with this profile hash; it may not exist. */
    public String getUserPath(String hash) {
        return path + File.separatorChar + USERS_DIRECTORY + File.separatorChar + hash;
    }

    /** Creates {@code name} in the working directory if needed and returns its path. */
    public String createFolderInWorkingDirectoryIfNotExist(String name) {
        File folder = new File(path, name);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            logger.error("Cannot create folder {}", folder);
        }
        // The path is returned even when creation failed; the failure is only in the log.
        return folder.getAbsolutePath();
    }

    /**
     * Creates the {@code users} folder of the per-account layout. Its presence tells
     * ProfileMigration that the one-time move of a single-account installation is done.
     */
    public void migrateToNewStructureIfNeeded() {
        File users = new File(path, USERS_DIRECTORY);
        // Checks only that an entry named users exists, so after the first start this does
        // nothing.
        if (!users.exists()) {
            if (users.mkdirs()) {
                logger.info("Created the per-account folder {}", users);
            } else {
                logger.error("Cannot create the per-account folder {}", users);
            }
        }
    }

    /** Makes this account active, creating its folder if needed. */
    public void setActiveUser(String hash) {
        File folder = new File(getUserPath(hash));
        if (!folder.isDirectory() && !folder.mkdirs()) {
            logger.error("Cannot create user folder {}", folder);
        }
        // The hash is set even if the folder could not be created, so later database opens may
        // fail there.
        activeUserHash = hash;
    }

    public void clearActiveUser() {
        activeUserHash = null;
    }

    /** The active account's profile hash, or null. */
    public String getActiveUserHash() {
        return activeUserHash;
    }

    /** Marks the active account as not yet confirmed by a successful login. */
    public void markUnconfirmed() {
        String hash = activeUserHash;
        if (hash == null) {
            return;
        }
        try {
            // Writes an empty file, creating or truncating it; the folder must already exist,
            // which setActiveUser ensures.
            Files.write(markerOf(hash), new byte[0]);
        } catch (IOException e) {
            logger.error("Cannot mark user folder {} unconfirmed: {}", hash, e.getMessage());
        }
    }

    /** The active account is confirmed: its folder is kept from now on. */
    public void clearUnconfirmed() {
        String hash = activeUserHash;
        if (hash == null) {
            return;
        }
        try {
            // No error when the marker is already gone, so a confirmed account may be cleared
            // again harmlessly.
            Files.deleteIfExists(markerOf(hash));
        } catch (IOException e) {
            logger.error("Cannot clear the unconfirmed mark of {}: {}", hash, e.getMessage());
        }
    }

    /**
     * Works on any hash, not only the active one, which the purge relies on.
     */
    public boolean isUnconfirmed(String hash) {
        return Files.exists(markerOf(hash));
    }

    /** Deletes every user folder still marked unconfirmed. Their databases must be closed first. */
    public void purgeUnconfirmedUserDirs() {
        File[] folders = new File(path, USERS_DIRECTORY).listFiles(File::isDirectory);
        // listFiles gives null when the users folder is missing or cannot be read; nothing is
        // purged then.
        if (folders == null) {
            return;
        }
        for (File folder : folders) {
            // Each folder's name is taken as its profile hash.
            if (isUnconfirmed(folder.getName())) {
                logger.info("Removing the folder of unconfirmed account {}", folder.getName());
                deleteUserData(folder.getName());
            }
        }
    }

    /**
     * Moves an account's folder to its new profile hash. Fails when the target exists. The
     * account's databases must be closed first.
     */
    public boolean renameUserData(String oldHash, String newHash) {
        Path source = new File(getUserPath(oldHash)).toPath();
        Path target = new File(getUserPath(newHash)).toPath();
        try {
            // Without REPLACE_EXISTING the move throws when the target exists, and also when the
            // source is missing; both give false.
            Files.move(source, target);
            return true;
        } catch (IOException e) {
            logger.error("Cannot rename user folder {} to {}: {}", oldHash, newHash, e.toString());
            return false;
        }
    }

    /** Deletes an account's folder with everything in it. Its databases must be closed first. */
    public void deleteUserData(String hash) {
        Path folder = new File(getUserPath(hash)).toPath();
        if (!Files.exists(folder)) {
            return;
        }
        try {
            // Files go in visitFile and each directory only in postVisitDirectory, after its
            // contents, so the account folder itself is removed last.
            Files.walkFileTree(folder, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // The first failed delete ends the walk, so part of the folder may remain; the error
            // is only logged.
            logger.error("Cannot delete user folder {}: {}", hash, e.toString());
        }
    }

    private Path markerOf(String hash) {
        return new File(getUserPath(hash), UNCONFIRMED_MARKER).toPath();
    }
}
