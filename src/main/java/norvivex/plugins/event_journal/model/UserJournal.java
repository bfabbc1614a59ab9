/*
 * Plain data holder for one user journal record, filled by Gson from the "events" array in
 * GetEventListRequest; with the default Gson used there, each JSON key must equal a field name
 * (serverId, fromUser, createdAt and so on).
 */
package norvivex.plugins.event_journal.model;

/**
 * A record of the user journal of the dispatcher server: a call between two users (individual,
 * video, SIP, LXR Sel Call), its type (e.g. INDIVIDUAL_CALL_MISSED), when it was made, when the
 * user read it, and the call's own JSON data (SipHistoryData for SIP and LXR calls).
 */
public class UserJournal {
    private int id;
    private int serverId;
    private String type;
    private int fromUser;
    private int toUser;
    /**
     * Both timestamps stay as the strings received; nothing here parses them.
     */
    private String createdAt;
    private String readAt;
    private String data;

    public int getId() { return id; }
    public int getServerId() { return serverId; }
    public String getType() { return type; }
    public int getFromUser() { return fromUser; }
    public int getToUser() { return toUser; }
    public String getCreatedAt() { return createdAt; }
    /**
     * The only setter, so createdAt is the one field that can change after parsing.
     */
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public String getReadAt() { return readAt; }
    public String getData() { return data; }

    @Override
    public String toString() {
        // serverId, readAt and data are left out of the text.
        return String.format("UserJournal{id=%d, type=%s, from=%d, to=%d, createdAt=%s}", id, type, fromUser, toUser, createdAt);
    }
}
