package norvivex.plugins.server_record.record;

import java.util.List;

/**
 * A record of the server's recorder: a call or transmission in a channel.
 */
public interface IServerRecord {
    ServerRecordChannel getChannel();

    boolean isEmergency();

    String getBegin();

    String getEnd();

    long getBeginAsLong();

    ServerRecordUser getSender();

    List<ServerRecordChange> getPttsChanges();
}
