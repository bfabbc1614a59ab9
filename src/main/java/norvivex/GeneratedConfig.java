/*
 * Loads the build-generated properties resource once, during class initialisation, and exposes
 * four of its keys as constants, each with its own fallback. Static fields initialise in textual
 * order, so PROPERTIES must stay above the constants that read it. The reader opened by load()
 * stays in a static field until closeReader() releases it at shutdown.
 */
package norvivex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.LoggerFactory;

/**
 * Build-time configuration: the product type, version and theme of this build, read from the
 * {@value #RESOURCE} resource that the build generates. A key missing from it, or a missing
 * resource, gives the default of the T.RODON build.
 */
public final class GeneratedConfig {

    private static final String RESOURCE = "/generated-config.properties";

    /** Open from class initialisation until {@link #closeReader()} at shutdown. */
    private static Reader reader;

    /**
     * Runs load() exactly once, when the class is first used; with no resource the Properties stay
     * empty and every constant takes its default, APP_RELEASE then following VERSION to "1.0".
     */
    private static final Properties PROPERTIES = load();

    /** One of Globals.APPLICATION_TYPE_TRODON, APPLICATION_TYPE_TFLEX, APPLICATION_TYPE_TRPRO. */
    public static final String TYPE = PROPERTIES.getProperty("type", "TRSMART");

    /** The version shown on the login screen. */
    public static final String VERSION = PROPERTIES.getProperty("version", "1.0");

    /** The full release string written to the logs. */
    public static final String APP_RELEASE = PROPERTIES.getProperty("app_release", VERSION);

    /** The branding theme; the Windows restart runs {@code <THEME>.exe}. */
    public static final String THEME = PROPERTIES.getProperty("theme", "NorvivexDC");

    private GeneratedConfig() {
    }

    private static Properties load() {
        Properties properties = new Properties();
        InputStream in = GeneratedConfig.class.getResourceAsStream(RESOURCE);
        if (in == null) {
            return properties;
        }
        reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        try {
            // Properties.load reads to the end of the stream, so every value is in memory before
            // the constants are assigned.
            properties.load(reader);
        } catch (IOException e) {
            // A read error is only logged and the properties are still returned; a key that is not
            // in them takes its default.
            LoggerFactory.getLogger(GeneratedConfig.class).error("Cannot read {}: {}", RESOURCE, e.getMessage());
        }
        return properties;
    }

    /** Releases the configuration resource; called once when the application stops. */
    public static synchronized void closeReader() {
        // A repeated call, or one after the resource was not found, finds null here and does
        // nothing.
        if (reader == null) {
            return;
        }
        try {
            reader.close();
        } catch (IOException e) {
            LoggerFactory.getLogger(GeneratedConfig.class).warn("Cannot close {}: {}", RESOURCE, e.getMessage());
        }
        reader = null;
    }
}
