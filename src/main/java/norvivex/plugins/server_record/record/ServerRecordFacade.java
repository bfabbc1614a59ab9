/*
 * Wraps one recorded call and, once other recordings are merged in, a call line of them ordered by
 * begin time, exposing the result through IServerRecord. Most getters delegate to the base record,
 * which putCallLineItem keeps as the earliest item. Once two or more records are present,
 * getLength, getDuration and getEndAsLong instead span from the first item's begin to the last
 * item's end. Attached selective-call journal entries, deduplicated by server id and journal id,
 * are appended as codes to the participant string.
 */
package norvivex.plugins.server_record.record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import norvivex.plugins.event_journal.model.UserJournal;

public class ServerRecordFacade implements IServerRecord {
    private ServerRecord baseServerRecord;
    /**
     * Starts with the constructor's record; putCallLineItem keeps it sorted by begin time.
     */
    private final List<ServerRecord> callLine;
    private final List<UserJournal> attachedSelCalls = new ArrayList<>();

    public ServerRecordFacade(ServerRecord serverRecord) {
        this.baseServerRecord = serverRecord;
        this.callLine = new ArrayList<>();
        this.callLine.add(serverRecord);
    }

    public void attachSelCall(UserJournal selCall) {
        // Two entries count as the same when both server id and journal id match, so repeated
        // attach calls for one journal entry are ignored.
        boolean already = attachedSelCalls.stream().anyMatch(
            e -> e.getServerId() == selCall.getServerId() && e.getId() == selCall.getId());
        if (!already) {
            attachedSelCalls.add(selCall);
        }
    }

    public List<UserJournal> getAttachedSelCalls() {
        // Returns the live list, so changes made by the caller affect later participant strings.
        return attachedSelCalls;
    }

    public void clearAttachedSelCalls() {
        attachedSelCalls.clear();
    }

    //  LXR: call_id of the underlying dynamic record.
    public String getLxrCallId() {
        return getDynamicCallConfig() != null ? getDynamicCallConfig().getCallId() : null;
    }

    /**
     * Adds record to call line
     */
    public void putCallLineItem(ServerRecord serverRecord) {
        // Re-adds the base record if the list no longer holds it, so the merged span still
        // includes it.
        if (!callLine.contains(baseServerRecord)) {
            callLine.add(baseServerRecord);
        }
        if (callLine.contains(serverRecord)) {
            return;
        }
        callLine.add(serverRecord);
        // Sorts by the sign of the begin difference, giving -1, 0 or 1; e.g. begins 5000 and 2000
        // give 1, placing the 2000 record first.
        callLine.sort((o1, o2) -> (int) Math.signum(o1.getBeginAsLong() - o2.getBeginAsLong()));
        // The earliest record becomes the base, so getters such as getCallId and getBegin follow
        // it after a merge.
        baseServerRecord = callLine.get(0); // base must be first
    }

    @Override
    public boolean isMerged() {
        return callLine.size() > 1;
    }

    @Override
    public void apply(IServerRecord record) throws Exception {
        if (record instanceof ServerRecordFacade) {
            // Takes the other facade's base and call line but keeps this facade's attached
            // selective-call entries.
            this.baseServerRecord = ((ServerRecordFacade) record).baseServerRecord;
            this.callLine.clear();
            this.callLine.addAll(((ServerRecordFacade) record).callLine);
        } else {
            throw new Exception("invalid source record type");
        }
    }

    @Override
    public int getCallType() {
        return baseServerRecord.getCallType();
    }

    @Override
    public int getServerId() {
        return baseServerRecord.getServerId();
    }

    @Override
    public int getCallId() {
        return baseServerRecord.getCallId();
    }

    @Override
    public ServerRecordChannel getChannel() {
        return baseServerRecord.getChannel();
    }

    @Override
    public boolean isEmergency() {
        return baseServerRecord.isEmergency();
    }

    @Override
    public String getBegin() {
        return baseServerRecord.getBegin();
    }

    @Override
    public String getEnd() {
        return baseServerRecord.getEnd();
    }

    @Override
    public List<ServerRecordChange> getListenersChanges() {
        return baseServerRecord.getListenersChanges();
    }

    @Override
    public List<ServerRecordChange> getPttsChanges() {
        return baseServerRecord.getPttsChanges();
    }

    @Override
    public boolean isMissed() {
        return baseServerRecord.isMissed();
    }

    @Override
    public int getLength() {
        // Example: items with the first beginning at 1000 and the last ending at 6000 give 5000,
        // in the units of getBeginAsLong.
        return callLine.size() < 2 ?
                baseServerRecord.getLength() :
                (int) (callLine.get(callLine.size() - 1).getEndAsLong() - callLine.get(0).getBeginAsLong());
    }

    @Override
    public ServerRecordUser getSender() {
        return baseServerRecord.getSender();
    }

    @Override
    public ServerRecordUser getUser() {
        return baseServerRecord.getUser();
    }

    @Override
    public long getDuration() {
        return callLine.size() < 2 ?
                baseServerRecord.getDuration() :
                callLine.get(callLine.size() - 1).getEndAsLong() - callLine.get(0).getBeginAsLong();
    }

    @Override
    public ServerRecordType getRecordType() {
        return baseServerRecord.getRecordType();
    }

    @Override
    public String getParticipantString() {
        // With codes "101,102" attached, a base string "A, B" becomes "A, B (101,102)".
        String base = baseServerRecord.getParticipantString();
        if (!attachedSelCalls.isEmpty()) {
            String codes = LxrSelCallFormatter.formatCodesOnly(attachedSelCalls);
            if (!codes.isEmpty()) {
                return base + " " + codes;
            }
        }
        return base;
    }

    @Override
    public long getBeginAsLong() {
        return baseServerRecord.getBeginAsLong();
    }

    @Override
    public long getEndAsLong() {
        return callLine.size() < 2 ?
                baseServerRecord.getEndAsLong() :
                callLine.get(callLine.size() - 1).getEndAsLong();
    }

    @Override
    public DynamicCallConfig getDynamicCallConfig() {
        return baseServerRecord.getDynamicCallConfig();
    }

    public Collection<ServerRecord> getCallLine() {
        return callLine;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerRecordFacade that = (ServerRecordFacade) o;
        // Equality uses the base record's server and call ids plus the call-line size, so a
        // facade's equality and hash change once a record is merged in.
        return (baseServerRecord.getServerId() == that.baseServerRecord.getServerId() &&
                baseServerRecord.getCallId() == that.baseServerRecord.getCallId() &&
                callLine.size() == that.callLine.size());
    }

    @Override
    public int hashCode() {
        return Objects.hash(baseServerRecord.getServerId(), baseServerRecord.getCallId(), callLine.size());
    }
}
