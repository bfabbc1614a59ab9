/*
 * Turns one journal change into a label with its old and new values for JournalCellView.
 */
package norvivex.plugins.ofsV3.view.issue.editor.journal;

import norvivex.plugins.ofsV3.OfsV3Plugin;
import norvivex.plugins.ofsV3.redmine.bean.RedmineJournal;

/**
 * One change of a history entry.
 */
public final class JournalDetailCellView {
    private JournalDetailCellView() {
    }

    /**
     * {label, old value, new value}; the label is the plugin text of the changed attribute (e.g.
     * "status_id" gives the Status column's text), else the attribute's name.
     */
    public static String[] parseDetailToArray(RedmineJournal.JournalDetail detail) {
        String name = detail.getName() != null ? detail.getName() : "";
        // A trailing "_id" is dropped to match the column texts, so "status_id" looks up
        // "column_status"; a null name looks up "column_".
        String key = "column_" + name.replaceFirst("_id$", "");
        String label = OfsV3Plugin.getResourceByName(key);
        // A lookup answered with the key itself counts as no text, and the raw attribute name is
        // shown.
        return new String[]{label.equals(key) ? name : label, detail.getOldValue(), detail.getNewValue()};
    }
}
