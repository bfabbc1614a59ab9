/*
 * Holds one recorded call of the recorder. apply refreshes the parts a later copy of the same call
 * can change, and equality by server and call id lets the copies match. The participant text joins
 * the sender with the users who talked and listened, and names unknown users by id.
 */
package norvivex.plugins.server_record.record;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import norvivex.Globals;
import norvivex.dc.common.TimeUtils;
import norvivex.model.User;

/**
 * A recorded call of the recorder (JSON of its records list): its channel, the sender and the users
 * who talked and listened, begin and end, and whether it was an emergency.
 */
public class ServerRecord implements IServerRecord {
    private int callType;
    private int serverId;
    private int callId;
    private ServerRecordChannel channel;
    private boolean emergency;
    private String begin;
    private String end;
    /**
     * Both lists start empty but can be null after parsing, which getParticipantString checks for.
     * apply replaces them with the other record's lists.
     */
    private List<ServerRecordChange> listenersChanges = new ArrayList<>();
    private List<ServerRecordChange> pttsChanges = new ArrayList<>();
    private boolean missed;
    private int length;
    private long duration;
    private ServerRecordUser sender;
    private ServerRecordUser user;
    /**
     * Kept as the raw string and turned into a ServerRecordType on every getRecordType call.
     */
    private String recordType;
    private DynamicCallConfig dynamicCallConfig;

    @Override
    public boolean isMerged() {
        // A record of this class is never merged.
        return false;
    }

    @Override
    public void apply(IServerRecord record) throws Exception {
        // Only another ServerRecord can be applied; any other type throws.
        if (!(record instanceof ServerRecord other)) {
            throw new Exception("invalid source record type");
        }
        // Only the end, both change lists, the length, the duration and the emergency flag are
        // taken. The ids, channel, begin, sender and user stay, and the lists are shared with the
        // other record, not copied.
        end = other.end;
        listenersChanges = other.listenersChanges;
        pttsChanges = other.pttsChanges;
        length = other.length;
        duration = other.duration;
        emergency = other.emergency;
    }

    @Override public int getCallType() { return callType; }
    @Override public int getServerId() { return serverId; }
    @Override public int getCallId() { return callId; }
    @Override public ServerRecordChannel getChannel() { return channel; }
    @Override public boolean isEmergency() { return emergency; }
    @Override public String getBegin() { return begin; }
    @Override public String getEnd() { return end; }
    /**
     * Both times are parsed again by TimeUtils on every call.
     */
    @Override public long getBeginAsLong() { return TimeUtils.getTimeMillis(begin); }
    @Override public long getEndAsLong() { return TimeUtils.getTimeMillis(end); }
    @Override public List<ServerRecordChange> getListenersChanges() { return listenersChanges; }
    @Override public List<ServerRecordChange> getPttsChanges() { return pttsChanges; }
    @Override public boolean isMissed() { return missed; }
    @Override public int getLength() { return length; }
    @Override public long getDuration() { return duration; }
    @Override public ServerRecordUser getSender() { return sender; }
    @Override public ServerRecordUser getUser() { return user; }
    @Override public ServerRecordType getRecordType() { return ServerRecordType.switchToValue(recordType); }
    @Override public DynamicCallConfig getDynamicCallConfig() { return dynamicCallConfig; }

    /** The sender, then the other users who talked or listened, by their names: "A, B, C". */
    @Override
    public String getParticipantString() {
        // The insertion-ordered set keeps the first position of each name and drops repeats. For
        // example, sender A, PTT changes for A's id and an unknown id 9, and listener B give "A,
        // #9, B".
        Set<String> names = new LinkedHashSet<>();
        if (sender != null) {
            names.add(sender.getName());
        }
        List<ServerRecordChange> changes = new ArrayList<>();
        if (pttsChanges != null) {
            changes.addAll(pttsChanges);
        }
        if (listenersChanges != null) {
            changes.addAll(listenersChanges);
        }
        for (ServerRecordChange change : changes) {
            User known = Globals.SERVICE.getUserManager().getUser(change.getUserId());
            // A user that the user manager doesn't know shows as "#" plus the id.
            names.add(known != null ? known.getName() : "#" + change.getUserId());
        }
        return String.join(", ", names);
    }

    @Override
    public boolean equals(Object o) {
        // Two records are equal when the server id and call id match, whatever the other fields;
        // hashCode uses the same two fields.
        return o instanceof ServerRecord that && serverId == that.serverId && callId == that.callId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverId, callId);
    }
}
