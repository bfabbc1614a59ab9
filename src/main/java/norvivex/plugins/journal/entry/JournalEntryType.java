/*
 * Maps the server's type strings to constants and back. The label is looked up in the journal
 * bundle with the value as key, so a missing key shows the raw value.
 */
package norvivex.plugins.journal.entry;

import norvivex.plugins.journal.JournalPlugin;

/**
 * Type of a journal entry. The value is the string the server and the JSON use; the label's
 * resource key is the value.
 */
public enum JournalEntryType {
    GUARD_TOUR("guard_tour"),
    ZONE("zone"),
    LWP("lwp");

    private final String value;

    JournalEntryType(String value) {
        this.value = value;
    }

    /** Null for a null or unknown value. */
    public static JournalEntryType getByValue(String value) {
        for (JournalEntryType type : values()) {
            // The constant's value is the receiver, so a null argument matches nothing and the
            // loop falls through to null.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return JournalPlugin.getResourceByName(value);
    }
}
