/*
 * Renders one side of a message as a name, resolving ids through the shared user and channel
 * lookups.
 */
package norvivex.plugins.record.view.list_messages.cell;

import javafx.scene.control.TableCell;

import norvivex.plugins.record.datastorage.messages.MessageHistory;
import norvivex.plugins.record.view.RecordColumns;

/**
 * The sender (FROM) or the recipient (TO: a user, or a channel for target type 1) of a message.
 */
public class UserCell extends TableCell<MessageHistory, MessageHistory> {

    public enum FromTo {
        FROM, TO
    }

    private final FromTo fromTo;

    public UserCell(FromTo fromTo) {
        this.fromTo = fromTo;
    }

    @Override
    protected void updateItem(MessageHistory item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused, so an empty row must clear text left over from a previous message.
        if (empty || item == null) {
            setText(null);
        } else if (fromTo == FromTo.FROM) {
            setText(RecordColumns.userName(item.getSource()));
        } else {
            // Any target type other than 1 is looked up as a user; an unknown id shows as the raw
            // number.
            setText(item.getTargetType() == 1 ? RecordColumns.channelName(item.getTarget()) : RecordColumns.userName(item.getTarget()));
        }
    }
}
