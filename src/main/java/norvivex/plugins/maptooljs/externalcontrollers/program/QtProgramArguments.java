/*
 * Collects launch settings through setters, and `toArguments` turns them into an argument array
 * for the map program. Valued options come first, each as a name followed by its value, in a fixed
 * order; flags follow. A port of zero or less and a blank string leave their option out.
 * `setSimplifiedMode` and `setCanShowInfsoft` only switch their flag on; nothing switches it off
 * again.
 */
package norvivex.plugins.maptooljs.externalcontrollers.program;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The command line of the map program: "--name value" pairs and flags; unset values are left out.
 */
public class QtProgramArguments {

    private int mapPort;
    private int communicationPort;
    private boolean useLocalTiles;
    private String logFolderName;
    private String locale;
    private boolean simplifiedMode;
    private boolean canShowInfsoft;
    private String tileServer;
    private String tileServerToken;
    private String maxZoom;

    public void setMapPort(int mapPort) {
        this.mapPort = mapPort;
    }

    public void setCommunicationPort(int communicationPort) {
        this.communicationPort = communicationPort;
    }

    public void setUseLocalTiles(boolean useLocalTiles) {
        this.useLocalTiles = useLocalTiles;
    }

    public void setLogFolderName(String logFolderName) {
        this.logFolderName = logFolderName;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setSimplifiedMode() {
        this.simplifiedMode = true;
    }

    public void setCanShowInfsoft() {
        this.canShowInfsoft = true;
    }

    public void setTileServer(String tileServer) {
        this.tileServer = tileServer;
    }

    public void setTileServerToken(String tileServerToken) {
        this.tileServerToken = tileServerToken;
    }

    public void setMaxZoom(String maxZoom) {
        this.maxZoom = maxZoom;
    }

    public String[] toArguments() {
        List<String> words = new ArrayList<>();
        // Ports start at 0, so a port that was never set, or that is negative, gives null here and
        // `add` omits the option. For example, mapPort 8080 yields "--map-port", "8080".
        add(words, "--map-port", mapPort > 0 ? String.valueOf(mapPort) : null);
        add(words, "--communication-port", communicationPort > 0 ? String.valueOf(communicationPort) : null);
        add(words, "--log-folder", logFolderName);
        add(words, "--locale", locale);
        add(words, "--tile-server", tileServer);
        add(words, "--tile-server-token", tileServerToken);
        add(words, "--max-zoom", maxZoom);
        // Flags come after all name/value pairs and carry no value of their own.
        if (useLocalTiles) {
            words.add("--use-local-tiles");
        }
        if (simplifiedMode) {
            words.add("--simplified");
        }
        if (canShowInfsoft) {
            words.add("--infsoft");
        }
        return words.toArray(new String[0]);
    }

    /**
     * `StringUtils.isNotBlank` is false for null, "" and whitespace-only values. In those cases
     * neither the name nor the value is added, so an option never appears without its value.
     */
    private static void add(List<String> words, String name, String value) {
        if (StringUtils.isNotBlank(value)) {
            words.add(name);
            words.add(value);
        }
    }
}
