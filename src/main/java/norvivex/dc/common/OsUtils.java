package norvivex.dc.common;

import java.util.Locale;

public final class OsUtils {

    /**
     * Lower-cased with the root locale so the checks do not depend on the user's language; a
     * missing property gives an empty name, for which every check is false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private OsUtils() {
    }

    public static boolean isWindows() {
        return OS_NAME.contains("win");
    }

    public static boolean isMac() {
        return OS_NAME.contains("mac");
    }

    /** Linux and the other Unix flavours, macOS excluded. */
    public static boolean isUnix() {
        return OS_NAME.contains("nix") || OS_NAME.contains("nux") || OS_NAME.contains("aix");
    }
}
