/*
 * Carries six parallel event rules for a zone, each made of the same four parts: an on/off flag, a
 * message text, a boxed target channel id and an emergency flag, plus the zone manager. Every
 * field has a plain getter and setter with no checks, so any combination can be stored, such as a
 * message whose flag is off. Booleans default to false and the strings, channel ids and manager to
 * null, so a freshly built instance watches nothing.
 */
package norvivex.plugins.maptooljs.bean.zone;

/**
 * What the server watches in a zone and whom it tells: for each event a flag, a message, the
 * channel the message goes to and whether it goes as an emergency; and the zone's manager.
 */
public class ZonePropertiesBean {

    /**
     * Null until set; the class does not require a manager even when some flag is on.
     */
    private ZoneManagerBean zoneManager;
    /** On entry. */
    private boolean monitoringIn;
    /**
     * Stored as given; it is neither trimmed nor required to be non-null when monitoringIn is
     * true.
     */
    private String messageIn;
    /**
     * Boxed Integer, so null can stand for no channel chosen, unlike the primitive flags, which
     * cannot be unset and simply read as false.
     */
    private Integer messageInTargetChannel;
    /**
     * Within this class it is independent of monitoringIn: it only records how the entry message
     * is sent, not whether entry is watched.
     */
    private boolean emergencyMessageIn;
    /** On exit. */
    private boolean monitoringOut;
    /**
     * Exit keeps its own message, channel and emergency flag, so entry and exit messages can go to
     * different channels.
     */
    private String messageOut;
    private Integer messageOutTargetChannel;
    private boolean emergencyMessageOut;
    /** On a connect in the zone. */
    private boolean checkConnect;
    /**
     * The connect, disconnect and stay-time rules prefix their fields with check rather than
     * monitoring, so code that maps them by name must use these exact names.
     */
    private String checkConnectMessage;
    private Integer checkConnectTargetChannel;
    private boolean emergencyCheckConnect;
    /** On a disconnect in the zone. */
    private boolean checkDisconnect;
    private String checkDisconnectMessage;
    private Integer checkDisconnectTargetChannel;
    private boolean emergencyCheckDisconnect;
    /** On the stay time elapsed. */
    private boolean checkStayTime;
    /**
     * Only the stay-time message and channel are kept; no duration for the stay time is stored in
     * this class.
     */
    private String checkStayTimeMessage;
    private Integer checkStayTimeTargetChannel;
    private boolean emergencyCheckStayTime;
    /** On the zone left empty. */
    private boolean checkIfEmpty;
    /**
     * The empty rule's names break the pattern: its message is checkEmptyMessage without If, its
     * channel is checkIfEmptyTimeTargetChannel with Time, and its emergency flag is
     * emergencyCheckEmpty; the getters and setters mirror these names exactly.
     */
    private String checkEmptyMessage;
    private Integer checkIfEmptyTimeTargetChannel;
    private boolean emergencyCheckEmpty;

    public ZoneManagerBean getZoneManager() {
        return zoneManager;
    }

    public void setZoneManager(ZoneManagerBean zoneManager) {
        this.zoneManager = zoneManager;
    }

    /**
     * Boolean getters use the is prefix and the rest use get, following JavaBeans naming, so the
     * property names derived from them are monitoringIn, messageIn and so on.
     */
    public boolean isMonitoringIn() {
        return monitoringIn;
    }

    public void setMonitoringIn(boolean monitoringIn) {
        this.monitoringIn = monitoringIn;
    }

    public String getMessageIn() {
        return messageIn;
    }

    public void setMessageIn(String messageIn) {
        this.messageIn = messageIn;
    }

    /**
     * May return null when no channel was set; unboxing it straight into an int would throw
     * NullPointerException.
     */
    public Integer getMessageInTargetChannel() {
        return messageInTargetChannel;
    }

    public void setMessageInTargetChannel(Integer messageInTargetChannel) {
        this.messageInTargetChannel = messageInTargetChannel;
    }

    public boolean isEmergencyMessageIn() {
        return emergencyMessageIn;
    }

    public void setEmergencyMessageIn(boolean emergencyMessageIn) {
        this.emergencyMessageIn = emergencyMessageIn;
    }

    public boolean isMonitoringOut() {
        return monitoringOut;
    }

    public void setMonitoringOut(boolean monitoringOut) {
        this.monitoringOut = monitoringOut;
    }

    public String getMessageOut() {
        return messageOut;
    }

    public void setMessageOut(String messageOut) {
        this.messageOut = messageOut;
    }

    public Integer getMessageOutTargetChannel() {
        return messageOutTargetChannel;
    }

    public void setMessageOutTargetChannel(Integer messageOutTargetChannel) {
        this.messageOutTargetChannel = messageOutTargetChannel;
    }

    public boolean isEmergencyMessageOut() {
        return emergencyMessageOut;
    }

    public void setEmergencyMessageOut(boolean emergencyMessageOut) {
        this.emergencyMessageOut = emergencyMessageOut;
    }

    public boolean isCheckConnect() {
        return checkConnect;
    }

    public void setCheckConnect(boolean checkConnect) {
        this.checkConnect = checkConnect;
    }

    public String getCheckConnectMessage() {
        return checkConnectMessage;
    }

    public void setCheckConnectMessage(String checkConnectMessage) {
        this.checkConnectMessage = checkConnectMessage;
    }

    public Integer getCheckConnectTargetChannel() {
        return checkConnectTargetChannel;
    }

    public void setCheckConnectTargetChannel(Integer checkConnectTargetChannel) {
        this.checkConnectTargetChannel = checkConnectTargetChannel;
    }

    public boolean isEmergencyCheckConnect() {
        return emergencyCheckConnect;
    }

    public void setEmergencyCheckConnect(boolean emergencyCheckConnect) {
        this.emergencyCheckConnect = emergencyCheckConnect;
    }

    public boolean isCheckDisconnect() {
        return checkDisconnect;
    }

    public void setCheckDisconnect(boolean checkDisconnect) {
        this.checkDisconnect = checkDisconnect;
    }

    public String getCheckDisconnectMessage() {
        return checkDisconnectMessage;
    }

    public void setCheckDisconnectMessage(String checkDisconnectMessage) {
        this.checkDisconnectMessage = checkDisconnectMessage;
    }

    public Integer getCheckDisconnectTargetChannel() {
        return checkDisconnectTargetChannel;
    }

    public void setCheckDisconnectTargetChannel(Integer checkDisconnectTargetChannel) {
        this.checkDisconnectTargetChannel = checkDisconnectTargetChannel;
    }

    public boolean isEmergencyCheckDisconnect() {
        return emergencyCheckDisconnect;
    }

    public void setEmergencyCheckDisconnect(boolean emergencyCheckDisconnect) {
        this.emergencyCheckDisconnect = emergencyCheckDisconnect;
    }

    public boolean isCheckStayTime() {
        return checkStayTime;
    }

    public void setCheckStayTime(boolean checkStayTime) {
        this.checkStayTime = checkStayTime;
    }

    public String getCheckStayTimeMessage() {
        return checkStayTimeMessage;
    }

    public void setCheckStayTimeMessage(String checkStayTimeMessage) {
        this.checkStayTimeMessage = checkStayTimeMessage;
    }

    public Integer getCheckStayTimeTargetChannel() {
        return checkStayTimeTargetChannel;
    }

    public void setCheckStayTimeTargetChannel(Integer checkStayTimeTargetChannel) {
        this.checkStayTimeTargetChannel = checkStayTimeTargetChannel;
    }

    public boolean isEmergencyCheckStayTime() {
        return emergencyCheckStayTime;
    }

    public void setEmergencyCheckStayTime(boolean emergencyCheckStayTime) {
        this.emergencyCheckStayTime = emergencyCheckStayTime;
    }

    public boolean isCheckIfEmpty() {
        return checkIfEmpty;
    }

    public void setCheckIfEmpty(boolean checkIfEmpty) {
        this.checkIfEmpty = checkIfEmpty;
    }

    public String getCheckEmptyMessage() {
        return checkEmptyMessage;
    }

    public void setCheckEmptyMessage(String checkEmptyMessage) {
        this.checkEmptyMessage = checkEmptyMessage;
    }

    /**
     * Returns the empty rule's channel despite the Time in its name; it may be null like the other
     * channel getters.
     */
    public Integer getCheckIfEmptyTimeTargetChannel() {
        return checkIfEmptyTimeTargetChannel;
    }

    /**
     * Accepts null to clear the channel.
     */
    public void setCheckIfEmptyTimeTargetChannel(Integer checkIfEmptyTimeTargetChannel) {
        this.checkIfEmptyTimeTargetChannel = checkIfEmptyTimeTargetChannel;
    }

    public boolean isEmergencyCheckEmpty() {
        return emergencyCheckEmpty;
    }

    public void setEmergencyCheckEmpty(boolean emergencyCheckEmpty) {
        this.emergencyCheckEmpty = emergencyCheckEmpty;
    }
}
