/*
 * Reads key=value start-up arguments, setting the default locale and keeping a custom log level
 * and package for the getters. Call invoke before the getters, which return null until a valid
 * customLogLevel argument is seen; invoke returns this so calls can be chained.
 */
package norvivex.dc.core;

import java.util.Locale;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.ExceptionUtils;

class ArgsParserImpl implements ArgsParser {
    private static final Logger logger = LoggerFactory.getLogger(ArgsParserImpl.class.getName());
    private Level customLevel;
    private String customLogPackage;

    @Override
    public ArgsParserImpl invoke(String[] args) {
        if (args.length > 0) {
            for (String arg : args) {
                // The split is on every '=', so lang with a second '=' is ignored, while
                // customLogLevel only reads the part between the first and second '='.
                String[] argData = arg.split("=");
                if (arg.startsWith("lang") && argData.length == 2) {
                    // lang=de_CH sets language de with country CH; lang=fr sets only the language.
                    if (argData[1].contains("_")) {
                        String[] l = argData[1].split("_");
                        Locale.setDefault(new Locale(l[0], l[1]));
                    } else
                        Locale.setDefault(new Locale(argData[1]));
                } else if (arg.startsWith("customLogLevel") && argData.length > 1 && argData[1].contains(",")) {
                    try {
                        String[] logArg = argData[1].split(",");
                        // customLogLevel=FINE,norvivex.dc gives level FINE for package norvivex.dc. An
                        // unknown level name throws before the package is stored and is reported
                        // as a notification.
                        customLevel = Level.parse(logArg[0]);
                        customLogPackage = logArg[1];
                    } catch (Exception e) {
                        logger.error(ExceptionUtils.buildStackTrace(e));
                        Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString("parameters_parsing"), e);
                    }
                }
            }
        }
        // With no arguments the fields stay null.
        return this;
    }

    @Override
    public Level getCustomLevel() {
        return customLevel;
    }

    @Override
    public String getCustomLogPackage() {
        return customLogPackage;
    }
}
