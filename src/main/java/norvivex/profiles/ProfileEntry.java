package norvivex.profiles;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Immutable saved-account profile.
 *
 * <p>The {@link #getHash()} is a deterministic 16-character identifier derived from
 * {@code SHA-256(username:server:port)} and is used to locate the account's data directory
 * via {@code WorkingDirectoryManager.getUserPath(String)}.
 *
 * <p>Instances are read from the profile database by {@link ProfileManager#getProfiles()}.
 *
 * @see ProfileManager
 */
public class ProfileEntry {

    private final String hash;
    private final String username;
    private final String server;
    private final String port;
    private final byte[] avatar;   // may be null
    private final long lastLogin;  // epoch millis
    private final String alias;    // user-defined display name, may be null

    public ProfileEntry(String hash, String username, String server, String port, byte[] avatar, long lastLogin) {
        // Without an alias, getDisplayName falls back to the username.
        this(hash, username, server, port, avatar, lastLogin, null);
    }

    public ProfileEntry(String hash, String username, String server, String port, byte[] avatar, long lastLogin, String alias) {
        this.hash = hash;
        this.username = username;
        this.server = server;
        this.port = port;
        this.avatar = avatar;
        this.lastLogin = lastLogin;
        this.alias = alias;
    }

    /**
     * Computes the deterministic SHA-256 hash used as the profile's storage key.
     *
     * @param username DC username
     * @param server   DC server hostname or IP
     * @param port     DC port
     * @return 16-character lowercase hex substring of the full SHA-256 digest
     */
    public static String computeHash(String username, String server, String port) {
        // Keeps the first 16 of the 64 hex digits, which is 64 of the 256 digest bits. The same
        // triple always gives the same key, but "443" and "0443" give different keys, so callers
        // must pass the port exactly as stored.
        return DigestUtils.sha256Hex(username + ":" + server + ":" + port).substring(0, 16);
    }

    public String getHash() { return hash; }
    public String getUsername() { return username; }
    public String getServer() { return server; }
    public String getPort() { return port; }
    public byte[] getAvatar() { return avatar; }
    public long getLastLogin() { return lastLogin; }
    public String getAlias() { return alias; }
    /** Returns the alias if set, otherwise the username. */
    public String getDisplayName() { return (alias != null && !alias.isBlank()) ? alias : username; }

    @Override
    public String toString() {
        return username + " @ " + server + ":" + port;
    }
}
