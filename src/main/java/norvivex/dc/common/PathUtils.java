/*
 * Returns the installation directory as the process's absolute current working directory.
 */
package norvivex.dc.common;

import java.io.File;

public final class PathUtils {

    private PathUtils() {
    }

    /**
     * The installation directory: the launcher starts the application from there, so it is the
     * process's current directory (Globals.BIN_FOLDER is its "bin" subdirectory).
     */
    public static String getInstallPath() {
        return new File(System.getProperty("user.dir")).getAbsolutePath();
    }
}
