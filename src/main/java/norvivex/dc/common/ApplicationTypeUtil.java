/*
 * Reports which of three products the build is, by comparing the build type to the Globals
 * constants.
 */
package norvivex.dc.common;

import norvivex.GeneratedConfig;
import norvivex.Globals;

/**
 * Which product the build is, from {@link GeneratedConfig#TYPE}.
 */
public final class ApplicationTypeUtil {

    private ApplicationTypeUtil() {
    }

    public static boolean isTRodon() {
        return Globals.APPLICATION_TYPE_TRODON.equals(GeneratedConfig.TYPE);
    }

    public static boolean isTFlex() {
        return Globals.APPLICATION_TYPE_TFLEX.equals(GeneratedConfig.TYPE);
    }

    public static boolean isTRPro() {
        return Globals.APPLICATION_TYPE_TRPRO.equals(GeneratedConfig.TYPE);
    }
}
