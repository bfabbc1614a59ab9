package norvivex.plugins.journal.entry;

import norvivex.plugins.journal.JournalPlugin;

/**
 * The journal entry types, by their wire value; the label's resource key is the wire value.
 */
public enum JournalEntryType {
    ZONE("zone"),
    GUARD_TOUR("guard_tour"),
    LWP("lwp");

    private final String value;

    JournalEntryType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return JournalPlugin.getResourceByName(value);
    }
}
