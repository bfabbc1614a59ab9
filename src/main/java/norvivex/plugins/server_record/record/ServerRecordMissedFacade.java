/*
 * Presents one missed-call journal entry as an IServerRecord. It has zero length and duration,
 * begin and end both at the entry's creation time, and no channel or change lists. For LXR
 * selective calls, putCallLineItem collects further journal entries, deduplicated by server id and
 * journal id. The participant text is then built from parsed journal data: the current party,
 * followed by the gate name with codes from the missed entry and the merged ones via
 * LxrSelCallFormatter. Other call types look up sender and receiver users through the user
 * manager.
 */
package norvivex.plugins.server_record.record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.TimeUtils;
import norvivex.model.User;
import norvivex.plugins.event_journal.model.UserJournal;
import norvivex.plugins.server_record.view.missed_calls.cell.ParticipantCell;

public class ServerRecordMissedFacade implements IServerRecord {
    private static final Logger logger = LoggerFactory.getLogger(ServerRecordMissedFacade.class);

    private UserJournal missedCall;
    /**
     * Extra journal entries merged into this missed call; they feed only the LXR gate text and
     * getAllSelCallJournals.
     */
    private final List<UserJournal> mergedSelCalls = new ArrayList<>();

    public ServerRecordMissedFacade(UserJournal missedCall) {
        this.missedCall = missedCall;
    }

    public boolean isLxrSelCall() {
        // Only this exact type string selects the LXR handling in getParticipantString.
        return "LXR_SEL_CALL".equals(missedCall.getType());
    }

    public void putCallLineItem(UserJournal item) {
        boolean already = mergedSelCalls.stream().anyMatch(
            e -> e.getServerId() == item.getServerId() && e.getId() == item.getId());
        if (!already) {
            mergedSelCalls.add(item);
        }
    }

    public void clearCallLine() {
        mergedSelCalls.clear();
    }

    //  LXR: session id of the missed SEL_CALL.
    //  -1 when no numeric session id is present.
    public long getLxrSessionId() {
        Map<String, String> client = ParticipantCell.parseData(missedCall.getData()).getClient();
        try {
            // A missing or non-numeric session_id makes parseLong throw, which the catch turns
            // into -1.
            return client != null ? Long.parseLong(client.get("session_id")) : -1L;
        } catch (Exception ignore) {
            return -1L;
        }
    }

    //  LXR: call_id of the missed SEL_CALL.
    //  Null when the data has no client call_id.
    public String getLxrCallId() {
        Map<String, String> client = ParticipantCell.parseData(missedCall.getData()).getClient();
        // Returns null both when client data is absent and when it has no call_id.
        return client != null ? client.get("call_id") : null;
    }

    @Override
    public boolean isMerged() {
        return false;
    }

    @Override
    public int getCallType() {
        return 0;
    }

    @Override
    public int getServerId() {
        return missedCall.getServerId();
    }

    @Override
    public int getCallId() {
        // The journal entry id serves as the call id, so equality and hashing match on the same
        // server id and id pair.
        return missedCall.getId();
    }

    @Override
    public ServerRecordChannel getChannel() {
        return null;
    }

    @Override
    public boolean isEmergency() {
        return false;
    }

    @Override
    public String getBegin() {
        return missedCall.getCreatedAt();
    }

    @Override
    public String getEnd() {
        return missedCall.getCreatedAt();
    }

    @Override
    public List<ServerRecordChange> getListenersChanges() {
        return null;
    }

    @Override
    public List<ServerRecordChange> getPttsChanges() {
        return null;
    }

    @Override
    public boolean isMissed() {
        return true;
    }

    @Override
    public int getLength() {
        return 0;
    }

    public UserJournal getMissedCall() {
        return missedCall;
    }

    public List<UserJournal> getAllSelCallJournals() {
        List<UserJournal> all = new ArrayList<>();
        all.add(missedCall);
        all.addAll(mergedSelCalls);
        return all;
    }

    @Override
    public ServerRecordUser getSender() {
        User user = Globals.SERVICE.getUserManager().getUser(missedCall.getFromUser());
        // An unknown user shows as "#" plus the id for both name and alias, e.g. id 42 becomes
        // "#42".
        return user == null ?
                new ServerRecordUser(missedCall.getFromUser(), "#" + missedCall.getFromUser(), "#" + missedCall.getFromUser()) :
                new ServerRecordUser(missedCall.getFromUser(), user.getName(), user.getNameAlias());
    }

    @Override
    public ServerRecordUser getUser() {
        User user = Globals.SERVICE.getUserManager().getUser(missedCall.getToUser());
        return user == null ?
                new ServerRecordUser(missedCall.getToUser(), "#" + missedCall.getToUser(), "#" + missedCall.getToUser()) :
                new ServerRecordUser(missedCall.getToUser(), user.getName(), user.getNameAlias());
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public ServerRecordType getRecordType() {
        // The journal type string is mapped through switchToValue to pick the record type.
        return ServerRecordType.switchToValue(missedCall.getType());
    }

    @Override
    public String getParticipantString() {
        StringBuilder participantString = new StringBuilder();
        // Example: current party "Ann" and gate text "North(101)" give "Ann, North(101)".
        if (isLxrSelCall()) {
            // LXR: current party first, then the gate with its codes, both read from the journal data
            participantString.append(buildLxrMeString());
            participantString.append(", ");
            participantString.append(buildLxrGateString());
        } else {
            User fromUser = Globals.SERVICE.getUserManager().getUser(missedCall.getFromUser());
            User toUser = Globals.SERVICE.getUserManager().getUser(missedCall.getToUser());

            participantString
                    .append(ParticipantCell.getParticipantsString(fromUser, missedCall.getFromUser(), missedCall, true));
            participantString.append(", ");
            participantString
                    .append(ParticipantCell.getParticipantsString(toUser, missedCall.getToUser(), missedCall, false));
        }

        return participantString.toString();
    }

    // Name of the current party, or its pstn if no name is known
    private String buildLxrMeString() {
        Map<String, String> current = ParticipantCell.parseData(missedCall.getData()).getCurrent();
        String name = current != null ? ParticipantCell.resolveUserName(current) : null;
        if (name != null)
            return name;
        // With neither a resolvable name nor a pstn in the current data, the party part is empty
        // and the string starts with ", ".
        return current != null && current.get("pstn") != null ? current.get("pstn") : "";
    }

    // Gate cell over the missed call and merged entries: Name(codes)
    private String buildLxrGateString() {
        // The missed entry is placed first, so its client name becomes the gate name if it
        // resolves; codes are still ordered by creation time.
        List<UserJournal> allEntries = new ArrayList<>();
        allEntries.add(missedCall);
        allEntries.addAll(mergedSelCalls);
        return LxrSelCallFormatter.format(allEntries);
    }

    @Override
    public long getBeginAsLong() {
        return TimeUtils.getTimeMillis(missedCall.getCreatedAt());
    }

    @Override
    public long getEndAsLong() {
        // End returns the same creation-time milliseconds as begin.
        return getBeginAsLong();
    }

    @Override
    public DynamicCallConfig getDynamicCallConfig() {
        return null;
    }

    public Collection<ServerRecord> getCallLine() {
        return null;
    }

    @Override
    public void apply(IServerRecord record) throws Exception {
        if (record instanceof ServerRecordMissedFacade) {
            // Only the journal entry is replaced; merged selective-call entries stay as they were.
            this.missedCall = ((ServerRecordMissedFacade) record).missedCall;
        } else {
            throw new Exception("invalid source record type");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerRecordMissedFacade that = (ServerRecordMissedFacade) o;
        // Identity is the journal entry's server id and id, matching how putCallLineItem detects
        // duplicates.
        return missedCall.getServerId() == that.missedCall.getServerId() &&
                missedCall.getId() == that.missedCall.getId();
    }

    @Override
    public int hashCode() {
        return Objects.hash(missedCall.getServerId(), missedCall.getId());
    }
}
