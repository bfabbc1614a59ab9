/*
 * Makes one attempt to take an exclusive operating-system lock on a fixed file in a working
 * directory. On success it returns an object holding the open channel and the lock, and the caller
 * keeps that object for as long as the lock must last. Any failure, whether another holder or an
 * I/O error, closes the channel and yields null.
 */
package norvivex.dc.core;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An exclusive lock on a file in the working directory, so only one copy of the application
 * works on that directory. The operating system drops the lock when the process ends, however
 * it ends.
 */
public final class SingleInstanceGuard {

    private static final Logger logger = LoggerFactory.getLogger(SingleInstanceGuard.class.getName());

    /**
     * Created inside the working directory if it is missing; nothing is ever written into it.
     */
    private static final String LOCK_FILE = "instance.lock";

    private final FileChannel channel;
    private final FileLock lock;

    private SingleInstanceGuard(FileChannel channel, FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    /**
     * Takes the lock of {@code workDirPath}.
     *
     * @return the guard, to be kept as long as the lock is held, or {@code null} when another
     *         process (or this one) already holds it
     */
    public static SingleInstanceGuard tryAcquire(String workDirPath) {
        File lockFile = new File(workDirPath, LOCK_FILE);
        FileChannel channel = null;
        try {
            channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock does not wait: it returns null at once when another process holds the lock.
            FileLock lock = channel.tryLock();
            if (lock != null) {
                return new SingleInstanceGuard(channel, lock);
            }
        } catch (OverlappingFileLockException heldByThisProcess) {
            // Already locked through another channel of this JVM.
        } catch (IOException e) {
            logger.error("Cannot lock {}: {}", lockFile, e.getMessage());
        }
        // Reached only when no guard was returned. Closing the channel here keeps a failed attempt
        // from leaving the file open.
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }
}
