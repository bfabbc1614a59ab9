/*
 * Callback pair notified when server records are added to or removed from the list.
 */
package norvivex.plugins.server_record.record;

import java.util.List;

public interface ServerRecordServiceListener {
    void onServerRecordsAdded(List<IServerRecord> newRecords);

    void onServerRecordsRemoved(List<IServerRecord> removedRecords);
}
