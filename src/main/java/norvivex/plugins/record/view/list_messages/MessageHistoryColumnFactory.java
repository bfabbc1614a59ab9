/*
 * Builds the columns of the message history table: date, sender, recipient and text. Date and text
 * use the shared text columns. The user columns carry the whole message, so UserCell can pick the
 * source or the target and resolve it to a name.
 */
package norvivex.plugins.record.view.list_messages;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.TableColumn;

import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.datastorage.messages.MessageHistory;
import norvivex.plugins.record.view.RecordColumns;
import norvivex.plugins.record.view.list_messages.cell.UserCell;

public final class MessageHistoryColumnFactory {

    private MessageHistoryColumnFactory() {
    }

    public static TableColumn<MessageHistory, String> createDateTimeColumn() {
        return RecordColumns.column("date_time", m -> RecordColumns.dateTime(m.getDate()));
    }

    public static TableColumn<MessageHistory, MessageHistory> createUserColumn(UserCell.FromTo fromTo) {
        TableColumn<MessageHistory, MessageHistory> column = new TableColumn<>(
                RecordPlugin.getResourceByName(fromTo == UserCell.FromTo.FROM ? "from_column" : "to_column"));
        column.setCellValueFactory(features -> new ReadOnlyObjectWrapper<>(features.getValue()));
        column.setCellFactory(c -> new UserCell(fromTo));
        return column;
    }

    public static TableColumn<MessageHistory, String> createMessageColumn() {
        return RecordColumns.column("message_column", MessageHistory::getMessage);
    }
}
