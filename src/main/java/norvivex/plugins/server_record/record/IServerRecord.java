/*
 * Declares the record interface that the record service and its listeners pass around, covering
 * calls, transmissions and journal entries.
 */
package norvivex.plugins.server_record.record;

import java.util.List;

/**
 * A record of the server's recorder: a call or transmission in a channel, or a user journal
 * record shown with them.
 */
public interface IServerRecord {
    boolean isMerged();

    /**
     * Updates this record from a newer one; an implementation may throw when the source type
     * doesn't fit.
     */
    void apply(IServerRecord record) throws Exception;

    int getCallType();

    int getServerId();

    int getCallId();

    ServerRecordChannel getChannel();

    boolean isEmergency();

    String getBegin();

    String getEnd();

    long getBeginAsLong();

    long getEndAsLong();

    List<ServerRecordChange> getListenersChanges();

    List<ServerRecordChange> getPttsChanges();

    boolean isMissed();

    int getLength();

    long getDuration();

    ServerRecordUser getSender();

    ServerRecordUser getUser();

    ServerRecordType getRecordType();

    String getParticipantString();

    DynamicCallConfig getDynamicCallConfig();
}
