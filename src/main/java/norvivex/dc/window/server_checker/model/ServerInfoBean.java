/*
 * Holds one server endpoint of the server checker: host and port are fixed, while the status
 * starts null and changes with each check.
 */
package norvivex.dc.window.server_checker.model;

/**
 * A server endpoint in the server checker and its last check result; the status is set by the
 * checking thread.
 */
public class ServerInfoBean {

    private final String host;
    private final int port;
    /**
     * Volatile because a worker thread writes it and the FX thread reads it when redrawing.
     */
    private volatile ServerStatus status;

    public ServerInfoBean(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** The last result, or {@code null} before the first check finished. */
    public ServerStatus getStatus() {
        return status;
    }

    public void setStatus(ServerStatus status) {
        this.status = status;
    }
}
