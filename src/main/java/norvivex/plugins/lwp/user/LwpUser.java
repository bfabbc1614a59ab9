/*
 * ServerLwpUser, the type the user service loads, is what SensorCheckService passes wherever an
 * LwpUser is expected.
 */
package norvivex.plugins.lwp.user;

/**
 * A user protected by LWP (lone worker protection) and the time of the last sensor check of the
 * user's device.
 */
public interface LwpUser {

    int getUserId();

    /**
     * RFC 3339 time of the last sensor check.
     */
    String getLastSensorCheck();

    void setLastSensorCheck(String lastSensorCheck);
}
