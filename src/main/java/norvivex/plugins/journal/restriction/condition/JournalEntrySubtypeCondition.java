package norvivex.plugins.journal.restriction.condition;

import java.util.Objects;

import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.operation.EqualOperation;
import norvivex.dc.common.restriction.operation.Operation;
import norvivex.plugins.journal.entry.JournalEntry;
import norvivex.plugins.journal.entry.adapter.zone.ZoneEventType;
import norvivex.plugins.lwp.event.EmergencyEventType;

/**
 * Matches journal entries whose subtype equals the wire value of the configured event type,
 * compared with the shared equality operation.
 */
public class JournalEntrySubtypeCondition implements Condition<JournalEntry> {

    private static final Operation OPERATION = new EqualOperation();
    public static final String CODE = "subtype";

    private final Object value;

    public JournalEntrySubtypeCondition(final Object value) {
        this.value = value;
    }

    @Override
    public boolean isValid(final JournalEntry journalEntry) {
        // Objects.equals lets a null value match only entries whose subtype is also null.
        return Objects.equals(journalEntry.getSubtype(), getStringValue());
    }

    @Override
    public String getCode() {
        return CODE;
    }

    @Override
    public String getStringValue() {
        // Only emergency and zone event types have a string form; any other value yields null.
        if(value instanceof EmergencyEventType) {
            return ((EmergencyEventType) value).getValue();
        } else if(value instanceof ZoneEventType) {
            return ((ZoneEventType) value).getValue();
        }
        return null;
    }

    @Override
    public Operation getOperation() {
        return OPERATION;
    }
}
