/*
 * Finds and ends local processes by comparing the file name of each process's executable, ignoring
 * case, with a given name; both public methods test the full process list with the same check.
 */
package norvivex.dc.common;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Processes of this machine by the file name of their executable, e.g. "map-tools.exe".
 */
public final class ProcessUtils {

    private ProcessUtils() {
    }

    public static boolean isProcessRunning(String imageName) {
        return ProcessHandle.allProcesses().anyMatch(process -> matches(process, imageName));
    }

    /** Ends every process of that executable name the console may end. */
    public static void killProcess(String imageName) {
        // destroy only asks each matching process to end and does not wait, so a process may still
        // be listed right after this returns.
        ProcessHandle.allProcesses().filter(process -> matches(process, imageName)).forEach(ProcessHandle::destroy);
    }

    private static boolean matches(ProcessHandle process, String imageName) {
        // When the JVM cannot read a process's command, the Optional is empty; such a process
        // never matches, so it is neither reported nor ended.
        Optional<String> command = process.info().command();
        return command.isPresent() && Path.of(command.get()).getFileName().toString().equalsIgnoreCase(imageName);
    }
}
