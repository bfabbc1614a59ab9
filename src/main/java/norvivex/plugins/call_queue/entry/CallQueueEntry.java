package norvivex.plugins.call_queue.entry;

import java.util.Arrays;

import com.google.gson.annotations.SerializedName;

import norvivex.plugins.call_queue.entry.request.MetaKeyValue;

/**
 * A call request of the server's call-request queue (JSON of /api/calls/request_queue and of the
 * crq_* events). type 1 = individual (first to answer), 2 = emergency; priority 1 = high; status
 * "new", "in_progress" or "closed".
 */
public class CallQueueEntry {
    private long id;
    @SerializedName("req_party")
    private int reqParty;
    @SerializedName("target_channel")
    private int targetChannel;
    private int type;
    private int priority;
    private String status;
    @SerializedName("create_date_time")
    private String createDateTime;
    @SerializedName("accepted_by")
    private int acceptedBy;
    @SerializedName("accepted_date_time")
    private String acceptedDateTime;
    @SerializedName("closed_date_time")
    private String closedDateTime;
    private MetaKeyValue[] meta;
    @SerializedName("parent_channel_id")
    private int parentChannelId;
    @SerializedName("channel_name")
    private String channelName;
    @SerializedName("is_readed")
    private boolean isReaded;
    @SerializedName("cross_server")
    private boolean crossServer;
    @SerializedName("crcq_conn_exist")
    private boolean crcqConnExist;
    @SerializedName("crcq_req_user_name")
    private String crcqReqUserName;
    @SerializedName("crcq_resp_user_name")
    private String crcqRespUserName;
    private boolean facade;
    private transient boolean userOnline;

    public CallQueueEntry() {
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public int getReqParty() { return reqParty; }
    public void setReqParty(int reqParty) { this.reqParty = reqParty; }
    public int getTargetChannel() { return targetChannel; }
    public void setTargetChannel(int targetChannel) { this.targetChannel = targetChannel; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getCreateDateTime() { return createDateTime; }
    public void setCreateDateTime(String createDateTime) { this.createDateTime = createDateTime; }
    public int getAcceptedBy() { return acceptedBy; }
    public void setAcceptedBy(int acceptedBy) { this.acceptedBy = acceptedBy; }
    public String getAcceptedDateTime() { return acceptedDateTime; }
    public void setAcceptedDateTime(String acceptedDateTime) { this.acceptedDateTime = acceptedDateTime; }
    public String getClosedDateTime() { return closedDateTime; }
    public void setClosedDateTime(String closedDateTime) { this.closedDateTime = closedDateTime; }
    public MetaKeyValue[] getMeta() { return meta; }
    public void setMeta(MetaKeyValue[] meta) { this.meta = meta; }
    public int getParentChannelId() { return parentChannelId; }
    public void setParentChannelId(int parentChannelId) { this.parentChannelId = parentChannelId; }
    public String getChannelName() { return channelName; }
    public void setChannelName(String channelName) { this.channelName = channelName; }
    public boolean isReaded() { return isReaded; }
    public void setIsReaded(boolean isReaded) { this.isReaded = isReaded; }
    public boolean isCrossServer() { return crossServer; }
    public void setCrossServer(boolean crossServer) { this.crossServer = crossServer; }
    public boolean isCrcqConnExist() { return crcqConnExist; }
    public void setCrcqConnExist(boolean crcqConnExist) { this.crcqConnExist = crcqConnExist; }
    public String getCrcqReqUserName() { return crcqReqUserName; }
    public void setCrcqReqUserName(String crcqReqUserName) { this.crcqReqUserName = crcqReqUserName; }
    public String getCrcqRespUserName() { return crcqRespUserName; }
    public void setCrcqRespUserName(String crcqRespUserName) { this.crcqRespUserName = crcqRespUserName; }
    /** A request the console built itself (not held by the server). */
    public boolean isFacade() { return facade; }
    public boolean isUserOnline() { return userOnline; }
    public void setUserOnline(boolean userOnline) { this.userOnline = userOnline; }

    /** Takes the server-held fields of a newer copy of the same request. */
    public void apply(CallQueueEntry other) {
        reqParty = other.reqParty;
        targetChannel = other.targetChannel;
        type = other.type;
        priority = other.priority;
        status = other.status;
        createDateTime = other.createDateTime;
        acceptedBy = other.acceptedBy;
        acceptedDateTime = other.acceptedDateTime;
        closedDateTime = other.closedDateTime;
        meta = other.meta;
        parentChannelId = other.parentChannelId;
        channelName = other.channelName;
        isReaded = other.isReaded;
    }

    /** The fields the table cells show. */
    public Adapter getAdapter() {
        return new Adapter();
    }

    public class Adapter {
        public int getType() { return type; }
        public int getPriority() { return priority; }
        public String getStatus() { return status; }
    }

    @Override
    public String toString() {
        return "CallQueueEntry{id=" + id + ", reqParty=" + reqParty + ", targetChannel=" + targetChannel + ", type=" + type
                + ", priority=" + priority + ", status=" + status + ", meta=" + Arrays.toString(meta) + "}";
    }
}
