/*
 * Reads what the journal shows straight from the wrapped entry: labels from the resource bundle,
 * time from TimeUtils and the raw data as the description. It has no position or floor.
 */
package norvivex.plugins.journal.entry.adapter;

import org.apache.commons.lang3.StringUtils;

import norvivex.dc.common.TimeUtils;
import norvivex.plugins.journal.JournalPlugin;
import norvivex.plugins.journal.entry.JournalEntry;
import norvivex.plugins.journal.entry.JournalEntryType;
import norvivex.plugins_common.local_map.position.GpsPosition;

/**
 * Adapts an entry of a type without its own adapter: the labels of its type and subtype, its
 * user, and its data as the description.
 */
public class DefaultJournalEntryAdapter implements JournalEntryAdapter {
    private final JournalEntry journalEntry;

    public DefaultJournalEntryAdapter(JournalEntry journalEntry) {
        this.journalEntry = journalEntry;
    }

    @Override
    public int getId() {
        return journalEntry.getId();
    }

    @Override
    public JournalEntryType getJournalEntryType() {
        return JournalEntryType.getByValue(journalEntry.getType());
    }

    @Override
    public String getTypeAndSubtypeText() {
        String subtypeText = getSubtypeText();
        // For type "lwp" and subtype "alarm" this gives the lwp label, a colon and the alarm
        // label. A null, empty or blank subtype text gives only the type label.
        return StringUtils.isNotBlank(subtypeText) ? String.format("%s: %s", getTypeText(), subtypeText) : getTypeText();
    }

    @Override
    public String getTypeText() {
        JournalEntryType type = getJournalEntryType();
        // An unknown type string is shown as the server sent it.
        return type != null ? type.getLabel() : journalEntry.getType();
    }

    @Override
    public String getSubtypeText() {
        // A null subtype stays null; a subtype missing from the bundle shows as itself.
        return journalEntry.getSubtype() != null ? JournalPlugin.getResourceByName(journalEntry.getSubtype()) : null;
    }

    @Override
    public int getUserId() {
        return journalEntry.getUserId();
    }

    @Override
    public long getDateTime() {
        // The creation time, not the update time, is the entry's time here.
        return TimeUtils.getTimeMillis(journalEntry.getCreateDateTime());
    }

    @Override
    public GpsPosition getPosition() {
        // Entries of this kind carry no position, and no floor either.
        return null;
    }

    @Override
    public String getDescription() {
        return journalEntry.getData();
    }

    @Override
    public Integer getFloor() {
        return null;
    }
}
