/*
 * Keeps the records the service reports in one list and shows them through a descending sorted
 * view, so the table puts the newest first whatever order they arrive in. getRecords returns the
 * unsorted backing list, and changes made through it also reach the table.
 */
package norvivex.plugins.server_record.view.list;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.Node;

import norvivex.plugins.server_record.record.IServerRecord;
import norvivex.plugins.server_record.record.ServerRecordComparator;
import norvivex.plugins.server_record.record.ServerRecordServiceListener;

/**
 * Lists the records the service adds and drops them when it removes them, newest first.
 */
public class ServerRecordListViewController implements ServerRecordServiceListener {
    private final ObservableList<IServerRecord> records = FXCollections.observableArrayList();
    private final ServerRecordListView view = new ServerRecordListView(new SortedList<>(records, new ServerRecordComparator(false)));

    public Node getView() {
        return view;
    }

    public List<IServerRecord> getRecords() {
        return records;
    }

    @Override
    public void onServerRecordsAdded(List<IServerRecord> newRecords) {
        // There is no duplicate check, so a record added twice shows twice.
        records.addAll(newRecords);
    }

    @Override
    public void onServerRecordsRemoved(List<IServerRecord> removedRecords) {
        // removeAll drops every element equal to one of those given, so repeated entries all go.
        records.removeAll(removedRecords);
    }
}
