/*
 * Makes table rows that set or clear an "unread" pseudo class, so a stylesheet can style unread
 * missed calls.
 */
package norvivex.plugins.server_record.view.missed_calls;

import javafx.css.PseudoClass;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Callback;

import norvivex.plugins.event_journal.model.UserJournal;

/**
 * Rows of the missed calls; a record the user has not read has the pseudo class "unread".
 */
public class MissedCallsRowFactory implements Callback<TableView<UserJournal>, TableRow<UserJournal>> {
    private static final PseudoClass UNREAD = PseudoClass.getPseudoClass("unread");

    @Override
    public TableRow<UserJournal> call(TableView<UserJournal> tableView) {
        return new TableRow<>() {
            @Override
            protected void updateItem(UserJournal item, boolean empty) {
                super.updateItem(item, empty);
                // Rows are reused, so the state is recomputed on every update; empty rows and
                // records with a read time clear it.
                pseudoClassStateChanged(UNREAD, !empty && item != null && item.getReadAt() == null);
            }
        };
    }
}
