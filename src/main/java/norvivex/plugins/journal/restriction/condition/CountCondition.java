/*
 * Ties the shared count condition to journal entries, so it can sit in a Restriction<JournalEntry>
 * beside other journal conditions.
 */
package norvivex.plugins.journal.restriction.condition;

import norvivex.plugins.journal.entry.JournalEntry;

/**
 * The number of journal entries to fetch.
 */
public class CountCondition extends norvivex.dc.common.restriction.condition.CountCondition<JournalEntry> {
    public CountCondition(int count) {
        super(count);
    }
}
