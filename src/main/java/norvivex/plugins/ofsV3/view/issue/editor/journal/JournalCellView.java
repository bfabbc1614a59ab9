/*
 * Renders one issue journal entry as plain text in a list cell: a header of creation time and user
 * name, one line per property change labelled by JournalDetailCellView, then the notes.
 */
package norvivex.plugins.ofsV3.view.issue.editor.journal;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.scene.control.ListCell;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.plugins.ofsV3.redmine.bean.RedmineJournal;

/**
 * A history entry of the issue editor: when, who, the changes and the notes.
 */
public class JournalCellView extends ListCell<RedmineJournal> {

    /** The details worth showing: those with a property. */
    public static List<RedmineJournal.JournalDetail> journalDetailsPrepare(RedmineJournal.JournalDetail[] details) {
        List<RedmineJournal.JournalDetail> list = new ArrayList<>();
        // A null array yields an empty list; null entries and details without a property are
        // dropped.
        if (details != null) {
            for (RedmineJournal.JournalDetail detail : details) {
                if (detail != null && Objects.nonNull(detail.getProperty())) {
                    list.add(detail);
                }
            }
        }
        return list;
    }

    @Override
    protected void updateItem(RedmineJournal journal, boolean empty) {
        super.updateItem(journal, empty);
        // An empty or reused cell clears its text, otherwise it would keep showing the previous
        // journal.
        if (empty || journal == null) {
            setText(null);
            return;
        }
        // A missing time or user leaves its side of the comma empty.
        StringBuilder text = new StringBuilder(String.format("%s, %s",
                journal.getCreatedOn() != null ? Globals.DATE_FORMAT.format(journal.getCreatedOn()) : "",
                journal.getUser() != null ? journal.getUser().getName() : ""));
        for (RedmineJournal.JournalDetail detail : journalDetailsPrepare(journal.getDetails())) {
            String[] parts = JournalDetailCellView.parseDetailToArray(detail);
            // Each change becomes a line such as "Status: 'New' -> 'Closed'"; null values print as
            // empty quotes.
            text.append(String.format("%n%s: '%s' -> '%s'", parts[0], StringUtils.defaultString(parts[1]),
                    StringUtils.defaultString(parts[2])));
        }
        if (StringUtils.isNotBlank(journal.getNotes())) {
            text.append('\n').append(journal.getNotes());
        }
        setText(text.toString());
    }
}
