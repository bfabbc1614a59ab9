/*
 * The view-facing shape of a journal entry, so the journal can show entries of every type through
 * one interface. JournalEntry.getAdapter chooses the implementation.
 */
package norvivex.plugins.journal.entry.adapter;

import norvivex.plugins.journal.entry.JournalEntryType;
import norvivex.plugins_common.local_map.position.GpsPosition;

/**
 * What the journal shows of an entry, read from the entry as its type defines it.
 */
public interface JournalEntryAdapter {

    int getId();

    JournalEntryType getJournalEntryType();

    String getTypeAndSubtypeText();

    String getTypeText();

    String getSubtypeText();

    int getUserId();

    long getDateTime();

    GpsPosition getPosition();

    String getDescription();

    /**
     * Boxed so null can stand for no floor.
     */
    Integer getFloor();
}
