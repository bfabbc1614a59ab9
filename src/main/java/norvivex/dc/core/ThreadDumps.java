/*
 * Builds a text thread dump from the platform thread MX bean and can write it to a time-stamped
 * file next to the log file. capture writes each thread's name, id, priority, state and the lock
 * it waits on. Then it lists the stack frames, with the monitors locked at each frame under that
 * frame, and then the synchronizers the thread owns. writeToLogDirectory calls capture and logs
 * where the file went.
 */
package norvivex.dc.core;

import java.io.File;
import java.io.IOException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.WorkingDirectoryManager;

/**
 * Thread dumps of the running application, for diagnosing hangs.
 */
public final class ThreadDumps {

    private static final Logger logger = LoggerFactory.getLogger(ThreadDumps.class.getName());

    private ThreadDumps() {
    }

    /**
     * A dump of every live thread with its full stack, held monitors and locks, headed by the
     * time and {@code reason}.
     */
    public static String capture(String reason) {
        // Starts at 16 KB to avoid repeated growth for a typical dump; the builder still grows as
        // needed.
        StringBuilder text = new StringBuilder(16 * 1024);
        text.append("Thread dump (").append(reason).append(") at ").append(new Date()).append(System.lineSeparator());
        // Both flags are true, so each ThreadInfo carries its locked monitors and ownable
        // synchronizers for the loops below.
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            text.append(System.lineSeparator());
            text.append('"').append(info.getThreadName()).append("\" #").append(info.getThreadId());
            if (info.isDaemon()) {
                text.append(" daemon");
            }
            text.append(" prio=").append(info.getPriority()).append(' ').append(info.getThreadState());
            // The lock name is present only when the thread is blocked or waiting on an object.
            // The owner is added when another thread holds that object.
            if (info.getLockName() != null) {
                text.append(" on ").append(info.getLockName());
            }
            if (info.getLockOwnerName() != null) {
                text.append(" owned by \"").append(info.getLockOwnerName()).append("\" #").append(info.getLockOwnerId());
            }
            text.append(System.lineSeparator());
            StackTraceElement[] stack = info.getStackTrace();
            MonitorInfo[] monitors = info.getLockedMonitors();
            // Depth 0 is the top frame. A monitor whose locked stack depth equals the current
            // depth is printed right under that frame.
            for (int depth = 0; depth < stack.length; depth++) {
                text.append("\tat ").append(stack[depth]).append(System.lineSeparator());
                for (MonitorInfo monitor : monitors) {
                    if (monitor.getLockedStackDepth() == depth) {
                        text.append("\t- locked ").append(monitor).append(System.lineSeparator());
                    }
                }
            }
            // Owned synchronizers are not tied to a frame, so they follow the whole stack.
            for (LockInfo synchronizer : info.getLockedSynchronizers()) {
                text.append("\t- holds ").append(synchronizer).append(System.lineSeparator());
            }
        }
        return text.toString();
    }

    /**
     * Captures a dump and writes it to {@code threads-<time>.txt} in {@link #logDirectory()}.
     *
     * @return the file written, or {@code null} if it could not be written
     */
    public static File writeToLogDirectory(String reason) {
        File directory = logDirectory();
        // The millisecond time stamp makes it unlikely that two dumps written close together share
        // a file name.
        File file = new File(directory, "threads-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".txt");
        try {
            // Creates the log directory if it is missing; an existing directory is left as it is.
            Files.createDirectories(directory.toPath());
            Files.write(file.toPath(), capture(reason).getBytes(StandardCharsets.UTF_8));
            logger.warn("Thread dump ({}) written to {}", reason, file.getAbsolutePath());
            return file;
        } catch (IOException e) {
            logger.error("Cannot write thread dump to {}: {}", file, e.getMessage());
            return null;
        }
    }

    /** The application's log directory. */
    public static File logDirectory() {
        // The parent of the configured log file path.
        return new File(WorkingDirectoryManager.getInstance().getLogPath()).getParentFile();
    }
}
