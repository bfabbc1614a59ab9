/*
 * Reads the active profile's dispatcher address from the connection settings on each call and
 * builds the URLs the requests use; nothing is cached, apart from HOST_HASH set by the service.
 * Setting 1 is the host, 0 the port and 3 the stored password.
 */
package norvivex.dc.common;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

import norvivex.dc.LoginController;
import norvivex.dc.core.NorvivexDC;
import norvivex.service.ConnectionSettings;
import norvivex.settings.Settings;

/**
 * The dispatcher server of the active profile, as the REST and event-stream requests address it.
 * Read from the connection settings on each call, so a profile switch takes effect at once.
 */
public final class ConnectionUtil {
    /** The dispatcher serves its REST API and event stream over TLS only. */
    private static final String PROTOCOL = "https";

    /**
     * Hash of host:port of the current session's server; local records are tagged with it. Set by
     * the service when a session starts.
     */
    public static volatile int HOST_HASH = 0;

    private ConnectionUtil() {
    }

    private static Settings settings() {
        return NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
    }

    public static String getProtocol() {
        return PROTOCOL;
    }

    public static String getHost() {
        return settings().getApplicationSetting(1);
    }

    /** The server port, or 0 when none is set. */
    public static int getPort() {
        String port = settings().getApplicationSetting(0);
        // A null, empty or non-digit value such as "-1" gives 0; "8443" gives 8443.
        return StringUtils.isNumeric(port) ? Integer.parseInt(port) : 0;
    }

    /** "https://host", the base the request classes append the port and path to. */
    public static String getHostWithProtocol() {
        return String.format("%s://%s", PROTOCOL, getHost());
    }

    /** "https://host:port". */
    public static URI getServerUrl() {
        return URI.create(String.format("%s://%s:%d", PROTOCOL, getHost(), getPort()));
    }

    /**
     * Id of the server entry on this console. The console keeps one server per profile, so it is
     * always the first (0).
     */
    public static int getServerId() {
        return 0;
    }

    /** The password as sent at login: the stored one without its hash marker. */
    public static String getPassword() {
        String stored = settings().getApplicationSetting(3);
        // A stored value with the hash marker is returned without it; any other value, null
        // included, is returned as is.
        if (stored != null && stored.startsWith(LoginController.HASH_CODE_START)) {
            return stored.substring(LoginController.HASH_CODE_START.length());
        }
        return stored;
    }
}
