package norvivex.plugins.maptooljs.bean.zone;

/**
 * The messages a zone gives for its events (connect, disconnect, pass in/out, stay time, empty).
 */
public class ZonePropertiesBean {
    private String checkConnectMessage;
    private String checkDisconnectMessage;
    private String messageIn;
    private String messageOut;
    private String checkStayTimeMessage;
    private String checkEmptyMessage;

    public String getCheckConnectMessage() {
        return checkConnectMessage;
    }

    public String getCheckDisconnectMessage() {
        return checkDisconnectMessage;
    }

    public String getMessageIn() {
        return messageIn;
    }

    public String getMessageOut() {
        return messageOut;
    }

    public String getCheckStayTimeMessage() {
        return checkStayTimeMessage;
    }

    public String getCheckEmptyMessage() {
        return checkEmptyMessage;
    }
}
