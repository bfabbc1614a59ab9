/*
 * Holds one LWP user record: its id, three panic alarm switches and the last sensor check text.
 * The id and sensor check text are read through the LwpUser interface. Only the sensor check and
 * the three switches can be changed here.
 */
package norvivex.plugins.lwp.user;

/**
 * An LWP user as the server stores it, with the panic alarm channels (call, SMS, e-mail). Serialised
 * as JSON.
 */
public class ServerLwpUser implements LwpUser {

    /**
     * This class has no setter for the id, so it keeps the value read from the JSON.
     */
    private int userId;
    private boolean panicCallEnabled;
    private boolean panicSmsEnabled;
    private boolean panicEmailEnabled;
    private String lastSensorCheck;

    @Override
    public int getUserId() {
        return userId;
    }

    @Override
    public String getLastSensorCheck() {
        return lastSensorCheck;
    }

    @Override
    public void setLastSensorCheck(String lastSensorCheck) {
        this.lastSensorCheck = lastSensorCheck;
    }

    public void setPanicCallEnabled(boolean panicCallEnabled) {
        this.panicCallEnabled = panicCallEnabled;
    }

    public void setPanicSmsEnabled(boolean panicSmsEnabled) {
        this.panicSmsEnabled = panicSmsEnabled;
    }

    public void setPanicEmailEnabled(boolean panicEmailEnabled) {
        this.panicEmailEnabled = panicEmailEnabled;
    }
}
