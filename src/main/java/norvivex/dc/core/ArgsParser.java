/*
 * Contract for parsing command-line arguments into a custom log level and the package that level
 * applies to.
 */
package norvivex.dc.core;

import java.util.logging.Level;

/** Reads the key=value arguments of the command line (lang, customLogLevel). */
interface ArgsParser {
    ArgsParser invoke(String[] args);

    Level getCustomLevel();

    String getCustomLogPackage();
}
