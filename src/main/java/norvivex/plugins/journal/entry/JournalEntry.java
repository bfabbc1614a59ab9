/*
 * Gson fills the fields from the server's snake_case JSON through @SerializedName. Afterwards only
 * the read flag is written. getAdapter() chooses by the type string how the entry is shown: zone
 * entries get the zone adapter, while every other type and a null type get the default one.
 */
package norvivex.plugins.journal.entry;

import java.util.List;

import com.google.gson.annotations.SerializedName;

import norvivex.plugins.journal.entry.adapter.DefaultJournalEntryAdapter;
import norvivex.plugins.journal.entry.adapter.JournalEntryAdapter;
import norvivex.plugins.journal.entry.adapter.zone.ZoneJournalEntryAdapter;

/**
 * An entry of the server's event journal (JSON of the journal entries requests and of the
 * entry_create event). The data is the entry's own JSON text, its form depends on the type.
 */
public class JournalEntry {
    private int id;
    private String type;
    private String subtype;
    @SerializedName("user_id")
    private int userId;
    private String data;
    @SerializedName("create_date_time")
    private String createDateTime;
    @SerializedName("update_date_time")
    private String updateDateTime;
    @SerializedName("server_id")
    private Integer serverId;
    @SerializedName("is_read")
    private boolean read;
    private List<String> comments;
    /**
     * transient keeps Gson from reading or writing it; it is built on the first getAdapter().
     */
    private transient JournalEntryAdapter adapter;

    public int getId() { return id; }
    public String getType() { return type; }
    public String getSubtype() { return subtype; }
    public int getUserId() { return userId; }
    public String getData() { return data; }
    public String getCreateDateTime() { return createDateTime; }
    public String getUpdateDateTime() { return updateDateTime; }
    public Integer getServerId() { return serverId; }
    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
    public List<String> getComments() { return comments; }

    /** The adapter of the entry's type, made once. */
    public JournalEntryAdapter getAdapter() {
        if (adapter == null) {
            // The constant's value is the receiver of equals, so a null type gives false and the
            // default adapter.
            adapter = JournalEntryType.ZONE.getValue().equals(type)
                    ? new ZoneJournalEntryAdapter(this)
                    : new DefaultJournalEntryAdapter(this);
        }
        return adapter;
    }
}
