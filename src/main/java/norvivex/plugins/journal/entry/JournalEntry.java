package norvivex.plugins.journal.entry;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import norvivex.plugins.journal.entry.adapter.JournalEntryAdapter;
import norvivex.plugins.journal.entry.adapter.zone.ZoneJournalEntryAdapter;

/**
 * One entry of the server's journal, as the journal requests and the entry_create event carry it.
 */
public class JournalEntry {
    private int id;
    @SerializedName("create_date_time")
    private String createDateTime;
    @SerializedName("update_date_time")
    private String updateDateTime;
    @SerializedName("server_id")
    private int serverId;
    private String type;
    private String subtype;
    @SerializedName("user_id")
    private int userId;
    @SerializedName("is_read")
    private boolean read;
    private String data;
    private JsonElement comments;

    public int getId() {
        return id;
    }

    public String getCreateDateTime() {
        return createDateTime;
    }

    public String getUpdateDateTime() {
        return updateDateTime;
    }

    public int getServerId() {
        return serverId;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getData() {
        return data;
    }

    public JsonElement getComments() {
        return comments;
    }

    /** The zone adapter for zone entries; null for the other types. */
    public JournalEntryAdapter getAdapter() {
        return JournalEntryType.ZONE.getValue().equals(type) ? new ZoneJournalEntryAdapter(this) : null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JournalEntry entry && entry.id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
